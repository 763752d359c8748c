package cc.selvozo.linkactive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.FrameLayout;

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

/**
 * Requests or displays a banner ad.
 *
 * <p>
 * The loaded ads are shown in an {@code AdWebView} added to this layout.
 * </p>
 */

@SuppressLint("ViewConstructor")
public class LMBannerAdView extends FrameLayout {

    private String adPositionId;
    private LMUser lmUser;
    private LMSite lmSite;
    private LMGeo lmGeo;
    private String searchId;
    private boolean test;
    /**
     * Seconds between refreshes, handed to AdWebView. It is read when the banner view is built, so
     * a change made after loadAd still applies if the response has not yet arrived. The same holds
     * for showClose and the listener.
     */
    private int refresh = 10;
    private boolean showClose = false;
    private Context mContext;
    private OnAdStatusListener onAdStatusListener;
    private AdWebView bannerWebView;
    // Set by destroy, so that a response still on its way adds no web view; loadAd clears it.
    private boolean destroyed = false;

    /**
     * Convenience constructor with only {@code Context} and pop position ID.
     *
     * @param context    The {@code Context} used to access application resources
     * @param adPositionId The String which contains the Ad Position ID
     */
    public LMBannerAdView(@NonNull Context context, @NonNull String adPositionId) {
        this(context, adPositionId, null, null, null, null, false);
    }

    /**
     * Constructor with {@code Context}, pop position ID and extras.
     *
     * @param context The {@code Context} used to access application resources
     * @param adPositionId The String which contains the Ad Position ID
     * @param searchId Ad transaction code sent with the request when not empty
     * @param lmUser User object
     * @param lmSite Site object
     * @param lmGeo Geo object
     * @param test Whether to send the request as a test request
     */
    public LMBannerAdView(@NonNull Context context, @NonNull String adPositionId,
                          String searchId, LMUser lmUser, LMSite lmSite, LMGeo lmGeo,
                          boolean test) {
        super(context);
        this.mContext = context;
        this.adPositionId = adPositionId;
        this.searchId = searchId;
        this.lmUser = lmUser;
        this.lmSite = lmSite;
        this.lmGeo = lmGeo;
        this.test = test;
    }

    /**
     * <p>
     * Sets the auto refresh rate time.
     * </p>
     *
     * @param refresh Refresh time in seconds. Negative values fall back to 10, values above 120 are capped at 120
     */
    public void setRefresh(int refresh) {
        // Clamps to 0..120. For example, -5 becomes 10, 200 becomes 120, and 0 is kept as given.
        if (refresh < 0) {
            refresh = 10;
        } else if (refresh > 120) {
            refresh = 120;
        }
        this.refresh = refresh;
    }

    /**
     * <p>
     * Sets show close button or not.
     * </p>
     *
     * @param showClose If false, it will not show close button
     */
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /**
     * <p>
     * sets the advertisement status listener
     * </p>
     *
     * @param onAdStatusListener 广告状态监听器
     */
    public void setOnAdStatusListener(OnAdStatusListener onAdStatusListener) {
        this.onAdStatusListener = onAdStatusListener;
    }

    /**
     * <p>
     * Call loadAd after created LMBannerAdView object to loadAd Ad.
     * </p>
     */
    public void loadAd() {
        destroyed = false;
        JSONObject mAdRequestParamsJO = new JSONObject();
        try {
            // putOpt skips null values, so a null adPositionId leaves the key out instead of
            // failing here.
            mAdRequestParamsJO.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            if (!TextUtils.isEmpty(searchId)) {
                mAdRequestParamsJO.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), searchId);
            }
            if (lmUser != null) {
                mAdRequestParamsJO.putOpt(ApiPaths.AdField.USER.getValue(), lmUser);
            }
            if (lmSite != null) {
                mAdRequestParamsJO.putOpt(ApiPaths.AdField.SITE.getValue(), lmSite);
            }
            if (lmGeo != null) {
                mAdRequestParamsJO.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), lmGeo);
            }
            // The test flag is sent as 1 or 0, not as a JSON boolean.
            mAdRequestParamsJO.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);
            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);
            // The request gets the application context, so it does not keep this view's context
            // reachable.
            AdRequest adRequest = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), mAdRequestParamsJO,
                    lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(),
                    mContext.getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(adRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Get ad listener
     * </p>
     */
    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError error) {
            if (error == null) {
                final ArrayList<AdInfo> mAdInfos = getProcessedAdList(bidResponse);
                if (mAdInfos.size() > 0) {
                    // The view is built on the main looper, but onGetAd(true) below is called on
                    // the current thread, so the listener can run before the banner is added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Each successful response replaces the AdWebView of the one before.
                            if (destroyed) {
                                return;
                            }
                            if (bannerWebView != null) {
                                removeView(bannerWebView);
                                bannerWebView.destroy();
                            }
                            bannerWebView = new AdWebView(mContext, AdConstants.BANNER_POSITION, adPositionId, showClose, refresh, mAdInfos, onAdStatusListener);
                            addView(bannerWebView);
                        }
                    });
                    // 通知物料填充状态正常
                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(true);
                    }
                } else {
                    // 通知物料填充状态为空
                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(false);
                    }
                }
            } else {
                // 通知物料填充状态为空
                if (onAdStatusListener != null) {
                    onAdStatusListener.onGetAd(false);
                }
            }
        }
    };

    /**
     * <p>
     * 对服务器返回的广告数据进行处理，需要检查安装的广告仅在已安装时保留
     * </p>
     *
     * @param bidResponse 服务器返回的广告数据
     * @return 可展示的广告列表
     */
    @NonNull
    private ArrayList<AdInfo> getProcessedAdList(BidResponse bidResponse) {
        // Only called when error is null, so bidResponse is taken to be non-null.
        ArrayList<AdBid> ads = bidResponse.getSeatBid();
        ArrayList<AdInfo> mAdInfos = new ArrayList<>();
        if (ads == null || ads.size() < 1)
            return mAdInfos;
        for (AdBid adBid : ads) {
            // Type 2 bids need both ADUtils checks to pass. Only type 2 and type 0 bids are ever
            // kept.
            if (adBid.getAdType() == 2 && ADUtils.canShowTypeTwoAd() && ADUtils.isTypeTwoAdEnabled()) {
                ArrayList<String> img_list = adBid.getAdContent().getImgs();
                AdInfo adInfo = AdInfo.convertBid(adBid);
                // Each kept bid must carry at least one image URL, since get(0) throws on an empty
                // list.
                adInfo.setImg_url(img_list.get(0));
                adInfo.setTrack(bidResponse.getTrack());
                mAdInfos.add(adInfo);
            } else if (adBid.getAdType() == 0) {    // 需要检查安装时，仅在已安装时添加
                int kept = mAdInfos.size();
                if (adBid.isCheckInstallEnabled()) {
                    if (ADUtils.isAppInstalled(mContext, adBid.getAdContent().getPkgName())) {
                        ArrayList<String> img_list = adBid.getAdContent().getImgs();
                        AdInfo adInfo = AdInfo.convertBid(adBid);
                        adInfo.setImg_url(img_list.get(0));
                        adInfo.setTrack(bidResponse.getTrack());
                        mAdInfos.add(adInfo);
                    }
                } else {
                    ArrayList<String> img_list = adBid.getAdContent().getImgs();
                    AdInfo adInfo = AdInfo.convertBid(adBid);
                    adInfo.setImg_url(img_list.get(0));
                    adInfo.setTrack(bidResponse.getTrack());
                    mAdInfos.add(adInfo);
                }

                // With the flag "1", each further image of a kept bid is added as its own entry
                // after the first one. For example, 3 images give 3 entries when kept and none when
                // the install check dropped the bid.
                if (mAdInfos.size() > kept && TextUtils.equals(adBid.getAdContent().getHasWebView(), "1")) {
                    ArrayList<String> img_url_list = adBid.getAdContent().getImgs();
                    for (int j = 1; j < img_url_list.size(); j++) {
                        AdInfo subAdInfo = AdInfo.convertBid(adBid);
                        subAdInfo.setImg_url(img_url_list.get(j));
                        subAdInfo.setTrack(bidResponse.getTrack());
                        mAdInfos.add(subAdInfo);
                    }
                }
            }
        }
        // This only logs; the empty list is still returned and the caller reports onGetAd(false).
        if (mAdInfos.size() < 1) {
            if (ads.size() > 0) {
                PrefHelper.Debug(LinkedME.TAG, "服务器返回了广告，但是由于未安装广告主APP而无法展示广告，请先安装需要唤醒的广告主APP!");
            } else {
                PrefHelper.Debug(LinkedME.TAG, "服务器未返回任何广告，请联系ExampleCorp！");
            }
        }
        return mAdInfos;
    }

    /**
     * Removes the banner from this {@code LMBannerAdView} and destroys its
     * web view on the main thread.
     */
    public void destroy() {
        // The work is queued rather than run at once, so this may be called from any thread. A
        // response that arrives after it adds no AdWebView.
        destroyed = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LMBannerAdView.this.removeAllViews();
                if (bannerWebView != null) {
                    bannerWebView.destroy();
                    bannerWebView = null;
                }
            }
        });
    }

}
