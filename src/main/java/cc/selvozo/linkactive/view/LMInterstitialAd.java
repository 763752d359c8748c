/*
 * Loads and shows a full-screen or pop-up ad built on a web view. The constructor stores the
 * request parameters, and loadAd sends them. The reply reaches lmGetAdListener, which picks one
 * bid in getOptimalAdInfo and wraps it in a new AdWebView. show and showAsPopWindow later put that
 * web view into a fresh AdDialog on the main thread. onAdStatusListenerInner sits between the web
 * view and the app's listener: it relays every event and closes the dialog on a click or close. A
 * close also destroys the web view, so a new loadAd is needed before the ad can be shown again.
 */
package cc.selvozo.linkactive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.callback.GetAdListener;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdBid;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.BidResponse;
import cc.selvozo.linkactive.data.LMGeo;
import cc.selvozo.linkactive.data.LMSite;
import cc.selvozo.linkactive.data.LMUser;
import cc.selvozo.linkactive.network.AdRequest;
import cc.selvozo.linkactive.referral.LMError;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.ApiPaths;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class LMInterstitialAd {
    private Context mContext;
    /**
     * Null until an ad has loaded, and set back to null by destroy. showDialog does nothing while
     * it is null.
     */
    private AdWebView interstitialWebView;
    private String adPositionId; //广告位ID
    private String searchId;
    private LMUser lmUser;
    private LMSite lmSite;
    private LMGeo lmGeo;
    private boolean test;
    private OnAdStatusListener onAdStatusListener;
    /**
     * The dialog from the most recent show call. Both closePopupWindow and the inner listener
     * dismiss it.
     */
    private AdDialog lmInterstitialView;

    public LMInterstitialAd(@NonNull Context context, @NonNull String adpositionId) {
        // Sends no search id, user, site or geo, and test is false.
        this(context, adpositionId, null, null, null, null, false);
    }

    public LMInterstitialAd(@NonNull Context context, @NonNull String adpositionId, String searchId, LMUser user, LMSite site, LMGeo geo, boolean test) {
        this.mContext = context;
        this.adPositionId = adpositionId;
        this.searchId = searchId;
        this.lmUser = user;
        this.lmSite = site;
        this.lmGeo = geo;
        this.test = test;
    }

    /**
     * Set this before loadAd. The inner listener calls it without a null check on every event,
     * including onGetAd.
     */
    public void setOnAdStatusListener(OnAdStatusListener onAdStatusListener) {
        this.onAdStatusListener = onAdStatusListener;
    }

    /**
     * Builds the same request body as the image view, from the values given to the constructor.
     */
    public void loadAd() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            // A null or empty search id is left out of the request.
            if (!TextUtils.isEmpty(searchId)) {
                object.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), searchId);
            }
            if (lmUser != null) {
                object.putOpt(ApiPaths.AdField.USER.getValue(), lmUser);
            }
            if (lmSite != null) {
                object.putOpt(ApiPaths.AdField.SITE.getValue(), lmSite);
            }
            if (lmGeo != null) {
                object.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), lmGeo);
            }
            object.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);

            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);

            AdRequest request = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), object, lmGetAdListener,
                    LinkedME.getLinkActiveInstance().getSystemObserver(), mContext.getApplicationContext());
            // The reply is handled asynchronously in lmGetAdListener. Calling show before it
            // arrives does nothing.
            LinkedME.getLinkActiveInstance().executeRequest(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void show() {
        // Both public show methods share showDialog and differ only in the fadeBackground flag
        // passed to AdDialog.show.
        showDialog(true);
    }

    public void showAsPopWindow() {
        showDialog(false);
    }

    private void showDialog(final boolean fadeBackground) {
        // Posting to the main looper lets show be called from any thread, since the dialog and web
        // view are touched only there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interstitialWebView == null || interstitialWebView.getParent() != null) {
                    // Does nothing, without any callback, until an ad has loaded, again after
                    // onClose has destroyed the web view, and while a dialog holds it.
                    return;
                }
                // A new dialog is built on every call that shows it. Exposure is reported and
                // tracked each time it is shown.
                lmInterstitialView = new AdDialog(mContext);
                lmInterstitialView.show(interstitialWebView, fadeBackground);

                onAdStatusListenerInner.onExposure(interstitialWebView.getAdInfo());
                ADUtils.reportAdEvent(mContext, interstitialWebView.getAdInfo(), AdConstants.AD_CODE_11);
            }
        });
    }

    public void closePopupWindow() {
        if (lmInterstitialView != null) {
            // Dismisses with true, while the inner listener's click and close handlers pass false.
            lmInterstitialView.dismiss(true);
        }
    }

    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError error) {
            if (error == null) {
                // A null result, either from an empty list or from no bid qualifying, is reported
                // as onGetAd(false).
                AdInfo adInfo = getOptimalAdInfo(bidResponse);
                if (adInfo != null) {
                    ArrayList<AdInfo> inters = new ArrayList<>();
                    inters.add(adInfo);

                    // The web view gets a one-item list holding only the chosen ad. One loaded
                    // before is destroyed now, or when its dialog closes.
                    if (interstitialWebView != null && interstitialWebView.getParent() == null) {
                        interstitialWebView.destroy();
                    }
                    // The inner listener, not the app's, is handed to the web view so that clicks
                    // and closes can dismiss the dialog before being forwarded.
                    interstitialWebView = new AdWebView(mContext, AdConstants.FLOATING_POSITION, adPositionId, true, 0, inters, onAdStatusListenerInner);

                    if (onAdStatusListenerInner != null) {
                        // Only the one-argument onGetAd fires here. The two-argument form is
                        // forwarded only if the web view calls it.
                        onAdStatusListenerInner.onGetAd(true);
                    }
                } else {
                    if (onAdStatusListenerInner != null) {
                        onAdStatusListenerInner.onGetAd(false);
                    }
                }
            } else {
                if (onAdStatusListenerInner != null) {
                    onAdStatusListenerInner.onGetAd(false);
                }
            }
        }
    };

    /**
     * Each callback forwards to onAdStatusListener. onClick and onClose first dismiss the current
     * dialog, and onClose also destroys the web view.
     */
    OnAdStatusListener onAdStatusListenerInner = new OnAdStatusListener() {
        @Override
        public void onClick(AdInfo adInfo) {
            if (lmInterstitialView != null) {
                lmInterstitialView.dismiss(false);
            }
            onAdStatusListener.onClick(adInfo);
        }

        @Override
        public void onGetAd(boolean status) {
            onAdStatusListener.onGetAd(status);
        }

        @Override
        public void onGetAd(boolean status, AdInfo adInfo) {
            onAdStatusListener.onGetAd(status, adInfo);
        }

        @Override
        public void onClose() {
            if (lmInterstitialView != null) {
                lmInterstitialView.dismiss(false);
            }
            // destroy posts its work, so the web view is released on the main thread after this
            // callback returns.
            LMInterstitialAd.this.destroy();

            onAdStatusListener.onClose();
        }

        @Override
        public void onExposure(AdInfo adInfo) {
            onAdStatusListener.onExposure(adInfo);
        }

        @Override
        public void onReady() {
            onAdStatusListener.onReady();
        }
    };

    /**
     * Walks the bids in order. A type 2 bid passes only if both ADUtils checks pass, and it is
     * taken at once. A type 0 bid is taken at once if its install check is off or its package is
     * installed. Otherwise the first type 0 bid with hasWebView "1" is remembered as a fallback,
     * and the walk continues. Other types are skipped. For example, [type 0 not installed with
     * webview "1", type 0 with install check off] returns the second bid.
     */
    private AdInfo getOptimalAdInfo(BidResponse bidResponse) {
        ArrayList<AdBid> bids = bidResponse.getSeatBid();
        AdBid firstEnabled = null;

        for (AdBid bid : bids) {
            if (bid.getAdType() == 2 && ADUtils.canShowTypeTwoAd() && ADUtils.isTypeTwoAdEnabled()) {
                firstEnabled = bid;
                break;
            } else if (bid.getAdType() == 0) {
                if (!bid.isCheckInstallEnabled()) {
                    firstEnabled = bid;
                    break;
                } else if (ADUtils.isAppInstalled(LinkedME.getLinkActiveInstance().getApplicationContext(), bid.getAdContent().getPkgName())) {
                    firstEnabled = bid;
                    break;
                } else if (firstEnabled == null && TextUtils.equals(bid.getAdContent().getHasWebView(), "1")) {
                    firstEnabled = bid;
                }
            }
        }

        if (firstEnabled != null) {
            AdInfo ad = AdInfo.convertBid(firstEnabled);
            // The response-level track data is copied onto the chosen ad.
            ad.setTrack(bidResponse.getTrack());

            return ad;
        } else {
            // The debug log separates "ads returned but none usable" from "no ads returned".
            if (bids.size() > 0) {
                PrefHelper.Debug(LinkedME.TAG, "服务器返回了广告，但是由于未安装广告主APP而无法展示广告，请先安装需要唤醒的广告主APP!");
            } else {
                PrefHelper.Debug(LinkedME.TAG, "服务器未返回任何广告，请联系ExampleCo！");
            }
        }
        return null;
    }

    /**
     * Clears the web view on the main thread, so that show does nothing until the next successful
     * load.
     */
    private void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interstitialWebView != null) {
                    interstitialWebView.destroy();
                    interstitialWebView = null;
                }
            }
        });
    }
}
