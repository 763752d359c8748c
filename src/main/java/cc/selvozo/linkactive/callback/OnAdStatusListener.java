/*
 * Ad event callbacks with empty defaults, so subclasses override only what they need; the ad
 * classes call both onGetAd overloads for each reply.
 */
package cc.selvozo.linkactive.callback;

import cc.selvozo.linkactive.data.AdInfo;

public abstract class OnAdStatusListener {
    public void onReady() {

    }

    public void onGetAd(boolean isReady) {

    }

    public void onGetAd(boolean isReady, AdInfo adInfo) {

    }

    public void onClose() {

    }

    public void onExposure(AdInfo adInfo) {

    }

    public void onClick(AdInfo adInfo) {

    }
}
