/*
 * Shows a given view, usually an AdWebView, in an untitled Android Dialog with a transparent
 * background that ignores outside taps and can drop the dim behind it. Each show call builds a new
 * dialog and sizes the content from the ad's dimensions. dismiss then closes that dialog, except a
 * dimmed one during destroy.
 */
package cc.selvozo.linkactive.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cc.selvozo.linkactive.data.AdInfo;

public class AdDialog {

    private Context context;

    private Dialog dialog;

    private boolean dimmed; // 是否遮罩层

    public AdDialog(Context context) {
        this.context = context;
    }

    public void show(View view, boolean dimmed) {
        this.dimmed = dimmed;
        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        if(context instanceof Activity) {
            dialog.setOwnerActivity((Activity)context);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(!dimmed)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = 0;
        int height = 0;
        if(view instanceof AdWebView) {
            AdInfo adInfo = ((AdWebView) view).getAdInfo();
            width = adInfo.getWidth();
            height = adInfo.getHeight();
        }
        // Half the display density scales the ad size, rounded to the nearest pixel: at density
        // 3.0 the scale is 1.5, so a 320 width becomes 480.5 and is cast to 480. A view that is
        // not an AdWebView stays 0 by 0.
        float scale = context.getResources().getDisplayMetrics().density / 2;
        width = (int) (width * scale + 0.5f);
        height = (int) (height * scale + 0.5f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        dialog.setContentView(view, layoutParams);
        dialog.show();
    }

    public void dismiss(boolean isDestroy) {
        if(dialog != null &&dialog.isShowing()) {
            // A dimmed dialog stays on screen through a destroy-time dismiss; only a call with
            // isDestroy false closes it.
            if(isDestroy && dimmed) {
                return;
            }
            dialog.dismiss();
        }
    }
}
