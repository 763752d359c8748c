/*
 * Splash ad events, including a countdown tick that reports the milliseconds remaining.
 */
package cc.selvozo.linkactive.callback;

import cc.selvozo.linkactive.data.AdInfo;

public interface OnSplashAdListener {
    void onReady();

    void onGetAd(boolean isReady);

    void onClose();

    void onExposure(AdInfo adInfo);

    void onClick(AdInfo adInfo);

    void onTick(long millisUntilFinished);
}
