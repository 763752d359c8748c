/*
 * Implements every OnSplashAdListener callback as a no-op, so a caller can pass a listener without
 * handling events, or subclass it and override only some.
 */
package cc.selvozo.linkactive.callback;

import cc.selvozo.linkactive.data.AdInfo;

public class EmptySplashAdListener implements OnSplashAdListener {
    @Override
    public void onReady() {

    }

    @Override
    public void onGetAd(boolean isReady) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onExposure(AdInfo adInfo) {

    }

    @Override
    public void onClick(AdInfo adInfo) {

    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
