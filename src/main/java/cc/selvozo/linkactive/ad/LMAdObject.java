/*
 * Requests an ad for a position and reports the chosen bid to an OnAdStatusListener, with no image
 * preloading or display. getAdWithFrame builds the request body, adds search id, user, site and
 * geo only when given, always adds a test flag, and hands an AdRequest to the shared LinkedME
 * instance. The reply lands in lmGetAdListener, which selects a bid through getOptimalAdInfo,
 * keeps it in optimalAdInfo and calls the listener. The application context and request execution
 * both come from LinkedME.getLinkActiveInstance().
 */
package cc.selvozo.linkactive.ad;

import android.text.TextUtils;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.callback.GetAdListener;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdBid;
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

public class LMAdObject {
    private String adPositionId;

    public void getAdWithFrame(String adPositionId) {
        // Defaults to a non-test request with no listener.
        getAdWithFrame(adPositionId, false);
    }

    public void getAdWithFrame(String adPositionId, boolean isTest) {
        getAdWithFrame(adPositionId, isTest, null);
    }

    public void getAdWithFrame(String adPositionId, OnAdStatusListener onAdStatusListener) {
        // Shorter overloads pass "" for search_id, which the main method then omits, and null for
        // the optional objects.
        getAdWithFrame(adPositionId, "", null, null, null, false, onAdStatusListener);
    }

    public void getAdWithFrame(String adPositionId, boolean isTest, OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", null, null, null, isTest, onAdStatusListener);
    }

    public void getAdWithFrame(String adPositionId, LMUser lmUser,OnAdStatusListener onAdStatusListener){
        getAdWithFrame(adPositionId,"", lmUser, null, null, false,onAdStatusListener);
    }

    /**
     * Replaces the earlier listener and position id, so a reply to a previous request that arrives
     * later reports to the new listener.
     */
    public void getAdWithFrame(final String adPositionId, String search_id, LMUser lmUser, LMSite lmSite, LMGeo lmGeo, boolean isTest, OnAdStatusListener onAdStatusListener) {
        this.adPositionId = adPositionId;
        this.onAdStatusListener = onAdStatusListener;
        //调用请求广告
        final JSONObject mJsonParams = new JSONObject();
        try {
            mJsonParams.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            // Optional fields are added only when present, so absent values become missing keys
            // rather than empty ones.
            if (!TextUtils.isEmpty(search_id)) {
                mJsonParams.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), search_id);
            }
            if (lmUser != null) {
                mJsonParams.putOpt(ApiPaths.AdField.USER.getValue(), lmUser);
            }
            if (lmSite != null) {
                mJsonParams.putOpt(ApiPaths.AdField.SITE.getValue(), lmSite);
            }
            if (lmGeo != null) {
                mJsonParams.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), lmGeo);
            }
            // Sent on every request, for example isTest=true puts 1.
            mJsonParams.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), isTest ? 1 : 0);
            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);

            AdRequest adRequest = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), mJsonParams, lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(), LinkedME.getLinkActiveInstance().getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(adRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwritten on every error-free reply, null when no bid qualified; an error reply keeps the
     * old value.
     */
    private AdInfo optimalAdInfo;

    /**
     * Success reports the chosen AdInfo; an error or no qualifying bid reports false with null.
     */
    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError linkedMEError) {
            if (linkedMEError == null) {
                optimalAdInfo = getOptimalAdInfo(bidResponse);
                if (optimalAdInfo != null) {
                    if (onAdStatusListener != null) {
                        // Both onGetAd forms fire back to back for each reply.
                        onAdStatusListener.onGetAd(true);
                        onAdStatusListener.onGetAd(true,optimalAdInfo);
                    }
                } else {
                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(false);
                        onAdStatusListener.onGetAd(false,null);
                    }
                }
            } else {
                if (onAdStatusListener != null){
                    onAdStatusListener.onGetAd(false);
                    onAdStatusListener.onGetAd(false,null);
                }
            }
        }
    };

    private OnAdStatusListener onAdStatusListener;

    // Takes the first bid without an install check or whose app is installed; otherwise the first flagged fallback.
    private AdInfo getOptimalAdInfo(BidResponse bidResponse) {
        // Example: [A: check on, app missing, hasWebView "0"; B: check on, app installed] skips A
        // and returns B with the track copied in; if B's app were missing too, the result is null.
        ArrayList<AdBid> adBids = bidResponse.getSeatBid();
        AdBid optimalAdBid = null;
        for (AdBid adBid : adBids) {
            if (adBid.isCheckInstallEnabled()) {
                if (ADUtils.isAppInstalled(LinkedME.getLinkActiveInstance().getApplicationContext(), adBid.getAdContent().getPkgName())) {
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
        // Track data is attached here, so the listener receives an AdInfo that already carries it.
        if (optimalAdBid != null) {
            AdInfo insertAdInfo = AdInfo.convertBid(optimalAdBid);
            insertAdInfo.setTrack(bidResponse.getTrack());
            return insertAdInfo;
        } else {
            return null;
        }
    }

}
