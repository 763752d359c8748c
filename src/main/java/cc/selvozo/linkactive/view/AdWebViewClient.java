package cc.selvozo.linkactive.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.selvozo.linkactive.callback.OnAdStatusListener;

/**
 * AdWebView's client: once the ad page has loaded, the web view, hidden while it loads, is shown
 * and the listener told that the ad is ready.
 */
public class AdWebViewClient extends WebViewClient {
    private final OnAdStatusListener onAdStatusListener;

    /**
     * @param activity the Activity that shows the ad (AdWebView's context)
     */
    public AdWebViewClient(Activity activity, OnAdStatusListener onAdStatusListener) {
        this.onAdStatusListener = onAdStatusListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setVisibility(View.VISIBLE);
        if (onAdStatusListener != null) {
            onAdStatusListener.onReady();
        }
    }
}
