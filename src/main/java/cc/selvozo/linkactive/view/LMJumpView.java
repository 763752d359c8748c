/*
 * Draws a skip button for a countdown: a rounded, translucent black pill with white text in the
 * centre showing the seconds left. Text starts at 5 seconds, and setTick replaces it with the
 * remaining time rounded to whole seconds.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class LMJumpView extends RelativeLayout{
    /**
     * The %d slot is filled with whole seconds, formatted in the default locale.
     */
    private static final String skipFormat = "跳过 | %d";
    private TextView tickView;

    public LMJumpView(Context context) {
        this(context, null);
    }

    public LMJumpView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // The background is added first so that the text view added after it is drawn on top.
        RadiusButtonView roundButton = new RadiusButtonView(context);
        addView(roundButton, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tickView = new TextView(context);
        tickView.setText(String.format(Locale.getDefault(), skipFormat, 5));
        tickView.setTextColor(Color.WHITE);
        tickView.setTextSize(16f);

        RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tickParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(tickView, tickParams);
    }

    public void setTick(long millisUntilFinished) {
        // Math.round rounds half up. For example, 4400 ms shows 4, 4500 ms shows 5, and 0 shows 0.
        tickView.setText(String.format(Locale.getDefault(), skipFormat, Math.round(millisUntilFinished / 1000f)));
    }

    /**
     * Fills its whole bounds with a rounded rectangle whose corner radius is half its height,
     * which gives semicircular ends.
     */
    public class RadiusButtonView extends View {
        int radius;
        /**
         * An alpha of 99 out of 255 makes the black fill partly see-through.
         */
        private int backgroundColor = Color.argb(99, 0, 0, 0);
        private Paint paint;
        private RectF rect;

        public RadiusButtonView(Context context) {
            this(context, null);
        }

        public RadiusButtonView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public RadiusButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(backgroundColor);
        }

        @Override
        protected void onDraw(Canvas canvas){
            // The rectangle is rebuilt from the measured size on each draw, so it follows any size
            // change without extra handling.
            updateRect();
            canvas.drawRoundRect(rect, radius, radius, paint);
            super.onDraw(canvas);
        }

        private void updateRect(){
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();
            // For a 40 px by 120 px view, the radius is 20, so each short end is a full half
            // circle.
            radius = height / 2;

            rect = new RectF(0, 0, width , height);
        }
    }
}
