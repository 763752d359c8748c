/*
 * Shows one floating ad over a dimmed full-screen background and reports the user's choice back to
 * the starting activity. The ad arrives as a parcelable extra and is bound to an LMFloatingView,
 * whose close and click callbacks lead to closeAd and clickAd. The back key also leads to closeAd.
 * Each of those two methods sets RESULT_OK with a status extra and, when present, the same ad,
 * then finishes.
 */
package cc.selvozo.linkactive.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.RelativeLayout;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.AndroidUtils;

public class LMFloatingAdActivity extends Activity {
    private AdInfo optimalAdInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // With no extras the activity finishes without calling setResult, so the caller gets
        // Android's default RESULT_CANCELED with no data.
        if (getIntent().getExtras() != null) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            // An alpha of 66 out of 255 gives a light black scrim behind the ad.
            relativeLayout.setBackgroundColor(Color.argb(66, 0, 0, 0));
            int padding = AndroidUtils.dpToPx(this, 16.0F);
            relativeLayout.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams layoutParamsLM = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // getParcelableExtra returns null when the key is absent, and then the result intents
            // carry only the status.
            optimalAdInfo = getIntent().getParcelableExtra(AdConstants.FLOATING_AD_INFO_KEY);
            LMFloatingView lmFloatingView = new LMFloatingView(this);
            lmFloatingView.bindingAdInfo(optimalAdInfo);
            lmFloatingView.setOnAdStatusListener(new OnAdStatusListener() {
                @Override
                public void onClose() {
                    closeAd();
                }

                @Override
                public void onClick(AdInfo adInfo) {
                    // The clicked AdInfo passed in is ignored, and the result carries the ad taken
                    // from the intent.
                    clickAd();
                }
            });
            RelativeLayout.LayoutParams layoutParamsWrap = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsWrap.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(lmFloatingView, layoutParamsWrap);
            setContentView(relativeLayout, layoutParamsLM);
        } else {
            PrefHelper.Debug(LinkedME.TAG, "无插屏广告可显示！");
            finish();

        }
    }

    @Override
    public void onBackPressed() {
        // Back is reported as a close with RESULT_OK rather than as a cancel.
        closeAd();
    }

    private void closeAd() {
        Intent intent = new Intent();
        intent.putExtra(AdConstants.FLOATING_STATUS_KEY, AdConstants.FLOATING_STATUS_CLOSE);
        if (optimalAdInfo != null) {
            intent.putExtra(AdConstants.FLOATING_AD_INFO_KEY, optimalAdInfo);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same result shape as closeAd, differing only in the status value.
     */
    private void clickAd() {
        Intent intent = new Intent();
        intent.putExtra(AdConstants.FLOATING_STATUS_KEY, AdConstants.FLOATING_STATUS_CLICK);
        if (optimalAdInfo != null) {
            intent.putExtra(AdConstants.FLOATING_AD_INFO_KEY, optimalAdInfo);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
