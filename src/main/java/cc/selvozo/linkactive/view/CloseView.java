/*
 * Draws a circular close button in code: a filled disc sized to the view, with a white X whose
 * stroke ends are rounded by small dots. The paints are built once in the constructor and reused
 * on every draw, and all geometry comes from the measured size.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cc.selvozo.linkactive.utils.AndroidUtils;

/**
 * <p>
 * 广告的圆形关闭按钮，由代码绘制，不使用图片
 * </p>
 */
public class CloseView extends View {

    private Context context;
    private Paint backgroundPaint;
    private Paint iconPaint;

    public CloseView(Context context) {
        this(context, null);
    }

    public CloseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.argb(0x50, 0x00, 0x00, 0x00));
        backgroundPaint.setStyle(Paint.Style.FILL);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setStyle(Paint.Style.FILL);
        // The stroke width is converted from dp to pixels, so line thickness scales with screen
        // density. drawLine strokes at this width even though the style is FILL.
        iconPaint.setStrokeWidth(AndroidUtils.dpToPx(context, 2.0F));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        // The disc radius is half the width, so on a non-square view the circle does not match the
        // height: it falls short of the top and bottom on a tall view and is clipped at the top
        // and bottom on a wide one.
        canvas.drawCircle(centerX, centerY, centerX, backgroundPaint);
        // 绘制关闭按钮 x
        int startX1 = (int) (centerX - Math.sqrt(2) / 4 * centerX);
        int startY1 = (int) (centerY - Math.sqrt(2) / 4 * centerY);
        int stopX1 = (int) (centerX + Math.sqrt(2) / 4 * centerX);
        int stopY1 = (int) (centerY + Math.sqrt(2) / 4 * centerY);

        int startX2 = (int) (centerX + Math.sqrt(2) / 4 * centerX);
        int startY2 = (int) (centerY - Math.sqrt(2) / 4 * centerY);
        int stopX2 = (int) (centerX - Math.sqrt(2) / 4 * centerX);
        int stopY2 = (int) (centerY + Math.sqrt(2) / 4 * centerY);

        // Dots with a 1 dp radius at each end equal half of the 2 dp stroke width, which gives the
        // strokes round caps.
        canvas.drawCircle(startX1, startY1, AndroidUtils.dpToPx(context, 1.0F), iconPaint);
        canvas.drawCircle(stopX1, stopY1, AndroidUtils.dpToPx(context, 1.0F), iconPaint);
        canvas.drawLine(startX1, startY1, stopX1, stopY1, iconPaint);

        canvas.drawLine(startX2, startY2, stopX2, stopY2, iconPaint);
        canvas.drawCircle(startX2, startY2, AndroidUtils.dpToPx(context, 1.0F), iconPaint);
        canvas.drawCircle(stopX2, stopY2, AndroidUtils.dpToPx(context, 1.0F), iconPaint);
    }
}
