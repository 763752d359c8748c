/*
 * Bridges JavaScript callbacks from an ad page back into the app: the page reports clicks,
 * exposures and closes by ad id, which are looked up in a map built from the ad list passed in.
 * Clicks go to ADUtils and drop the ad from both map and list, then either tear down the WebView
 * when no ad remains or reload the AdWebView's URL. Exposures must pass visibility and screen
 * checks before being reported. WebView work is posted to the main looper, since JavaScript
 * interface methods run on a background thread, and a null webView marks the view as torn down for
 * every later callback.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdJsBridge {
    Context context;
    private Map<String, AdInfo> adMap;
    private ArrayList<AdInfo> adList;
    private WebView webView;
    private OnAdStatusListener adListener;
    /**
     * Set by a click so that the next exposure call skips the visibility checks once; it is
     * cleared right after that report.
     */
    private boolean clicked = false;

    AdJsBridge(Context context, WebView webView, ArrayList<AdInfo> list, OnAdStatusListener listener) {
        this.context = context;
        this.webView = webView;

        adMap = new HashMap<>();
        // A later ad with the same id overwrites the earlier one in the map, while the list keeps
        // both.
        for (int i=0; i<list.size(); i++) {
            adMap.put(list.get(i).getAdid(), list.get(i));
        }
        // The caller's list is stored by reference, so removals made on click are visible to
        // whoever passed it in.
        adList = list;
        adListener = listener;
    }

    @JavascriptInterface
    public void onClick(String adid) {
        // An unknown or already clicked id does nothing but the debug log at the end, so a
        // repeated click on one ad is handled once.
        if (adMap != null && adMap.containsKey(adid)) {
            clicked = true;

            AdInfo clickedAd = adMap.get(adid);
            ADUtils.clickAd(context, adMap.get(adid));

            // Removal comes before the size check: with two ads, the first click leaves one and
            // reloads the page, and the second leaves zero and tears the view down.
            adList.remove(adMap.get(adid));
            adMap.remove(adid);

            if (adList.size() < 1) {
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        // Rechecked on the main thread because a posted close may already have
                        // destroyed the view.
                        if (webView != null) {
                            ((ViewGroup)webView.getParent()).removeAllViews();
                            webView.destroy();
                            webView = null;
                        }
                    }
                });
            } else if (webView.getClass().getName().equals(AdWebView.class.getName())){
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        if (webView != null) {
                            String url = ((AdWebView)webView).getLoadUrl();
                            webView.loadUrl(url);
                        }
                    }
                });
            }

            if (adListener != null) {
                // clickedAd was read before removal, so the listener still receives the ad object.
                adListener.onClick(clickedAd);
            }
        }
        PrefHelper.DebugInner(adid + "+广告被点击！");
    }

    @JavascriptInterface
    public void onExposure(String adid) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // An exposure that follows a click is reported without the visibility checks.
        if (clicked) {
            reportExposure(adid);
            clicked = false;
            return ;
        }

        // Checks run in order: the view itself, its ancestors, its window, then the screen; only
        // the first failure is logged. A close or a click on the last ad may have torn the view
        // down already.
        WebView view = webView;
        if (view == null) {
            PrefHelper.DebugInner(adid + "+曝光失败");
        } else if (view.getVisibility() != View.VISIBLE) {
            PrefHelper.DebugInner(adid + "+曝光失败：广告视图非Visible！");
        } else if (!view.isShown()) {
            PrefHelper.DebugInner(adid + "+曝光失败：广告父视图存在非Visible属性！");
        } else if (view.getWindowVisibility() != View.VISIBLE) {
            PrefHelper.DebugInner(adid + "+曝光失败：广告所属window不可见！");
        }  else if (powerManager != null) {
            boolean isScreenOn = false;
            // isInteractive exists from API 20, just above KITKAT; older releases fall back to
            // isScreenOn.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
            if (isScreenOn) {
                reportExposure(adid);
            } else {
                PrefHelper.DebugInner(adid + "+曝光失败：屏幕关闭！");
            }
        } else {
            PrefHelper.DebugInner(adid + "+曝光失败");
        }
    }

    private void reportExposure(final String adid) {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                // Nothing is exposed once a click on the last ad or a close has torn the view down.
                final WebView view = webView;
                if (view == null) {
                    return;
                }
                if (adListener != null) {
                    adListener.onExposure(adMap.get(adid));
                }
                PrefHelper.DebugInner(adid + "+广告被曝光！");

                // Report the view's size and visible area shortly after the exposure
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        view.getLocalVisibleRect(r);
                        PrefHelper.DebugInner("adContainer++ width=" + view.getWidth()
                                + ", height=" + view.getHeight()
                                + ", rect.right=" + r.right
                                + ", rect.bottom=" + r.bottom);
                        // getLocalVisibleRect yields the unclipped part in the view's own
                        // coordinates, so a 320x50 view with its lower half off screen reports
                        // right=320, bottom=25.
                        ADUtils.reportExposure(context, adMap.get(adid), view.getWidth(), view.getHeight(), r.right, r.bottom);
                    }
                }, 30);
            }
        });
    }

    @JavascriptInterface
    public void onClose() {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                String adType = null;
                // Only an AdWebView carries an ad type; any other view, or one already destroyed,
                // ends here without notifying the listener.
                if (webView != null && webView instanceof AdWebView) {
                    adType = ((AdWebView)webView).getAdType();
                }
                if (adType == null) {
                    return ;
                }

                // Banner and floating ads clear the parent's children and destroy the view; any
                // other type leaves the view in place but still notifies the listener.
                if (AdConstants.BANNER_POSITION.equals(adType)) {
                    if (webView != null) {
                        ((ViewGroup)webView.getParent()).removeAllViews();
                        webView.destroy();
                        webView = null;
                    }
                } else if (AdConstants.FLOATING_POSITION.equals(adType)) {
                    if (webView != null) {
                        ((ViewGroup)webView.getParent()).removeAllViews();
                        webView.destroy();
                        webView = null;
                    }
                }

                if (adListener != null) {
                    adListener.onClose();
                }
            }
        });
        // Logged at once on the calling thread, before the posted teardown runs.
        PrefHelper.DebugInner("广告被关闭！");
    }
}
