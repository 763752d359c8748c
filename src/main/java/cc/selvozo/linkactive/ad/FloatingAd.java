/*
 * Requests one ad for a position, picks a bid from the reply, preloads its image, and later
 * launches LMFloatingAdActivity to show it. Results go back to an OnAdStatusListener.
 * getAdWithFrame sends an AdRequest whose reply arrives in lmGetAdListener, which stores the
 * chosen ad in optimalAdInfo. showFloatingAd and lmOnActivityResult then read that shared field.
 * Order matters: showFloatingAd only logs when nothing is stored yet, and click or close events
 * reach the listener only when the host forwards its onActivityResult to lmOnActivityResult.
 */
package cc.selvozo.linkactive.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.callback.GetAdListener;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdBid;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.BidResponse;
import cc.selvozo.linkactive.network.AdRequest;
import cc.selvozo.linkactive.network.ImageLoader;
import cc.selvozo.linkactive.referral.LMError;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.AndroidUtils;
import cc.selvozo.linkactive.utils.ApiPaths;
import cc.selvozo.linkactive.view.LMFloatingAdActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingAd {
    /**
     * Used for the request, the install check and the launch; showFloatingAd casts it to Activity,
     * so it must be one for the ad to start.
     */
    private Context mContext;

    /**
     * Set asynchronously by the image callback, so it can still be false when onGetAd(true) fires.
     */
    private boolean ready = false;

    private String adPositionId;

    public boolean isReady() {
        return ready;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    /**
     * Set on each error-free reply (null if nothing was selected); an error reply leaves the
     * previous value in place.
     */
    private AdInfo optimalAdInfo;

    public FloatingAd(Context context) {
        this.mContext = context;
    }

    public void getAdWithFrame(String ad_position_id) {
        // Sends the request with no listener, so results show only through isReady and
        // showFloatingAd.
        getAdWithFrame(ad_position_id, null);
    }

    public void getAdWithFrame(String ad_position_id, OnAdStatusListener onAdStatusListener) {
        // Empty latitude and longitude are still sent as keys, because putOpt skips only null
        // values.
        getAdWithFrame(ad_position_id, "", "", onAdStatusListener);
    }

    public void getAdWithFrame(final String ad_position_id, String latitude, String longitude, OnAdStatusListener onAdStatusListener) {
        // Stored before sending, so the asynchronous reply and later activity results use this
        // listener and position.
        this.adPositionId = ad_position_id;
        this.onAdStatusListener = onAdStatusListener;
        //调用请求广告
        final JSONObject mJsonParams = new JSONObject();
        try {
            mJsonParams.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), ad_position_id);
            mJsonParams.putOpt(ApiPaths.DeviceParam.LKME_LON.getValue(), longitude);
            mJsonParams.putOpt(ApiPaths.DeviceParam.LKME_LAT.getValue(), latitude);
            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + ad_position_id);

            // The reply comes back through lmGetAdListener.
            AdRequest adRequest = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), mJsonParams, lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(), mContext.getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(adRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the reply into listener calls: an error or no usable bid gives onGetAd(false),
     * otherwise the chosen ad gets the reply's track data and onGetAd(true) is reported while its
     * image loads in the background.
     */
    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError linkedMEError) {
            if (linkedMEError == null) {
                optimalAdInfo = getOptimalAdInfo(bidResponse);
                if (optimalAdInfo != null) {
                    optimalAdInfo.setTrack(bidResponse.getTrack());
                    //获得图片，准备显示
                    ImageLoader.getInstance().get(optimalAdInfo.getImg_url(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // An image failure leaves ready unchanged.
                            if (response.getBitmap() != null) {
                                ready = true;
                            }
                        }

                        @Override
                        public void onErrorResponse(LMError error) {

                        }
                    });
                    if (onAdStatusListener != null) {
                        // Both overloads are called in turn, so a listener overriding both sees
                        // each result twice.
                        onAdStatusListener.onGetAd(true);
                        onAdStatusListener.onGetAd(true, optimalAdInfo);
                    }
                } else {
                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(false);
                        onAdStatusListener.onGetAd(false, null);
                    }
                }
            } else {
                if (onAdStatusListener != null) {
                    onAdStatusListener.onGetAd(false);
                    onAdStatusListener.onGetAd(false, null);
                }
            }
        }
    };

    private OnAdStatusListener onAdStatusListener;

    // Takes the first bid without an install check or whose app is installed; otherwise the first flagged fallback.
    private AdInfo getOptimalAdInfo(BidResponse bidResponse) {
        // Example: bids [A: install check on, app missing, hasWebView "1"; B: install check off]
        // first keep A as fallback, then B replaces it and ends the loop; without B, A is
        // returned.
        ArrayList<AdBid> adBids = bidResponse.getSeatBid();
        if (adBids != null && adBids.size() >= 1) {
            AdBid optimalAdBid = null;
            for (AdBid adBid : adBids) {
                if (adBid.isCheckInstallEnabled()) {
                    if (ADUtils.isAppInstalled(mContext, adBid.getAdContent().getPkgName())) {
                        optimalAdBid = adBid;
                        break;
                    }
                    if (optimalAdBid == null && TextUtils.equals(adBid.getAdContent().getHasWebView(), "1")) {
                        optimalAdBid = adBid;
                    }
                } else {
                    optimalAdBid = adBid;
                    break;

                }
            }
            return AdInfo.convertBid(optimalAdBid);
        } else {
            return null;
        }
    }

    public void showFloatingAd() {
        try {
            if (optimalAdInfo != null) {
                // The event is reported before the launch check, so it is recorded even when the
                // activity cannot start.
                ADUtils.reportAdEvent(mContext, optimalAdInfo, AdConstants.AD_CODE_11);
                Intent i = new Intent(mContext, LMFloatingAdActivity.class);
                // CLEAR_TOP finishes the activities above an existing LMFloatingAdActivity in the
                // task rather than stacking another on top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(AdConstants.FLOATING_AD_INFO_KEY, optimalAdInfo);
                // When this check fails only a debug message is logged and no listener callback is
                // sent.
                if (AndroidUtils.canResolveIntent(mContext, i)) {
                    ((Activity) mContext).startActivityForResult(i, AdConstants.FLOATING_REQUEST_CODE);
                } else {
                    PrefHelper.Debug(LinkedME.TAG, "请检查是否在AndroidManifext.xml文件中配置了LMFloatingAdActivity无！");
                }
            } else {
                PrefHelper.Debug(LinkedME.TAG, "无插屏广告可显示！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the host Activity's onActivityResult; it matches the request code used in
     * showFloatingAd and acts only on RESULT_OK with data.
     */
    public void lmOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Any status other than click or close is ignored.
        if (requestCode == AdConstants.FLOATING_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            switch (data.getStringExtra(AdConstants.FLOATING_STATUS_KEY)) {
                case AdConstants.FLOATING_STATUS_CLICK:
                    if (onAdStatusListener != null)
                        onAdStatusListener.onClick(optimalAdInfo);
                    break;
                case AdConstants.FLOATING_STATUS_CLOSE:
                    if (onAdStatusListener != null)
                        onAdStatusListener.onClose();
                    break;
            }
        }
    }
}
