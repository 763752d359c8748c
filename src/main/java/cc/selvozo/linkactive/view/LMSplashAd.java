/*
 * Requests one splash ad as soon as it is constructed, picks the best bid from the server reply
 * and shows it in the caller's container with a skip control and a countdown of about five
 * seconds. lmGetAdListener receives the bids and builds an AdWebView wired to onAdStatusListener.
 * onReady then lays out the views on the main thread and starts the countdown runnable, which
 * re-posts itself every 500 ms. A skip tap, a click that meets the download conditions, an ad
 * close or the deadline ends the ad through destroy and OnSplashAdListener.onClose. The skipByUser
 * and closed flags are shared by these paths: skipByUser stops the countdown, and closed keeps the
 * skip path from closing twice.
 */
package cc.selvozo.linkactive.view;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.callback.GetAdListener;
import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.callback.OnSplashAdListener;
import cc.selvozo.linkactive.data.AdBid;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.BidResponse;
import cc.selvozo.linkactive.data.LMGeo;
import cc.selvozo.linkactive.data.LMSite;
import cc.selvozo.linkactive.data.LMUser;
import cc.selvozo.linkactive.network.AdRequest;
import cc.selvozo.linkactive.network.LMDownloadService;
import cc.selvozo.linkactive.referral.LMError;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.ApiPaths;
import cc.selvozo.linkactive.utils.AndroidUtils;
import cc.selvozo.linkactive.utils.PermissionUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LMSplashAd {
    private Context mContext;
    private String adPositionId;
    private String searchId;
    private LMUser lmUser;
    private LMSite lmSite;
    private LMGeo lmGeo;
    private boolean test;
    private ViewGroup adContainer;
    private View skipView;
    private OnSplashAdListener onSplashAdListener;
    /**
     * Holds the single chosen ad once a response arrives and is null before that, so the exposure
     * call in onReady checks it first.
     */
    private ArrayList<AdInfo> pAdInfoList = null;

    private LMJumpView lmJumpView;
    private AdWebView adWebView;

    /**
     * Wall-clock deadline in milliseconds, set to the layout time plus 5100 ms; each countdown run
     * measures the time left against it.
     */
    private long readyTime;
    // 用于判断当前是否为用户手动点击跳过
    private boolean skipByUser = false;
    // Set once onClose has been sent, so that a later skip sends it no more.
    private boolean closed = false;

    public boolean isSkipByUser() {
        return skipByUser;
    }

    public void setSkipByUser(boolean skipByUser) {
        this.skipByUser = skipByUser;
    }

    /**
     * Delegates with no search id, user, site or geo, and with test off.
     */
    public LMSplashAd(Context context, String adPositionId, ViewGroup adContainer,
                      View skipView, @NonNull OnSplashAdListener onSplashAdListener) {
        this(context, adPositionId, adContainer, skipView, onSplashAdListener, null,
                null, null, null, false);
    }

    /**
     * Same defaults and no skip view, so onReady adds its own LMJumpView.
     */
    public LMSplashAd(Context context, String adPositionId, ViewGroup adContainer,
                      @NonNull OnSplashAdListener onSplashAdListener) {
        this(context, adPositionId, adContainer, null, onSplashAdListener, null,
                null, null, null, false);
    }

    /**
     * @param context 视图上下文
     * @param adPositionId adPositionId
     * @param adContainer 存放广告的viewGroup容器
     * @param skipView 开发者可预定义一个跳过视图，若为null则自动生成一个LMJumpView视图
     * @param onSplashAdListener 监听器，监听广告获取、准备、点击、曝光、关闭
     * @param searchId 具体广告搜索id
     * @param lmUser 投放广告用户
     * @param lmSite 投放广告站点
     * @param lmGeo 地址实体
     * @param test 是否为测试设备
     */
    public LMSplashAd(@NonNull Context context, @NonNull String adPositionId, ViewGroup adContainer,
                      View skipView, @NonNull OnSplashAdListener onSplashAdListener, String searchId,
                      LMUser lmUser, LMSite lmSite, LMGeo lmGeo, boolean test) {
        mContext = context;
        this.adPositionId = adPositionId;
        this.adContainer = adContainer;
        this.skipView = skipView;
        this.onSplashAdListener = onSplashAdListener;
        this.searchId = searchId;
        this.lmUser = lmUser;
        this.lmSite = lmSite;
        this.lmGeo = lmGeo;
        this.test = test;

        // A caller's skip view gets the skip handler here at once; when it is absent, onReady
        // wires the LMJumpView it creates to the same handler.
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipByUser();
                }
            });
        }

        // 请求广告
        JSONObject jsonObject = new JSONObject();
        try {
            // 依据adPositionId请求广告
            jsonObject.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            // 有搜索Id加搜索Id
            if(!TextUtils.isEmpty(searchId))
                jsonObject.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), searchId);
            // 有用户加用户
            if(lmUser != null)
                jsonObject.putOpt(ApiPaths.AdField.USER.getValue(), lmUser);
            // 有站点加站点
            if(lmSite != null)
                jsonObject.putOpt(ApiPaths.AdField.SITE.getValue(), lmSite);
            // 有地址加地址
            if(lmGeo != null)
                jsonObject.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), lmGeo);
            // The test flag is sent as 1 or 0, not as a boolean.
            jsonObject.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);

            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);
            // The reply arrives at lmGetAdListener, which is assigned by its field initializer
            // before this constructor body runs, so it is already set here.
            AdRequest request = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(),
                    jsonObject, lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(),
                    mContext.getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans bids in server order and stops at the first acceptable one: a type 2 bid when both
     * ADUtils checks pass, or a type 0 bid that needs no install check or whose advertiser package
     * is installed. A type 0 bid with hasWebView "1" is kept as a fallback only if nothing has
     * been chosen yet, and the scan goes on. Example: with a first bid that is type 0,
     * install-checked, not installed and has hasWebView "1", and a second that is type 0 and
     * installed, the second is picked. If the second were not installed either, the first is
     * returned. Other types are skipped.
     */
    private AdInfo getOptimalAdInfo(BidResponse response) {
        ArrayList<AdBid> adBids = response.getSeatBid();
        AdBid optimalAdBid = null;
        for(AdBid adBid : adBids) {
            // 类型为2的广告在满足条件时优先展示
            if(adBid.getAdType() == 2
                    && ADUtils.canShowTypeTwoAd()
                    && ADUtils.isTypeTwoAdEnabled()) {
                optimalAdBid = adBid;
                break;
            }
            // 其余只考虑类型为0的广告
            if(adBid.getAdType() == 0) {
                // 如果不需要安装检测，或安装了符合要求的广告主APP则加载；
                if(!adBid.isCheckInstallEnabled()) {
                    optimalAdBid = adBid;
                    break;
                }
                if(ADUtils.isAppInstalled(LinkedME.getLinkActiveInstance().getApplicationContext(), adBid.getAdContent().getPkgName())) {
                    optimalAdBid = adBid;
                    break;
                }
                if(optimalAdBid == null && TextUtils.equals(adBid.getAdContent().getHasWebView(), "1"))
                    optimalAdBid = adBid;
            }
        }
        // Null means no bid qualified; the log tells an empty list apart from a list whose bids
        // were all rejected.
        if (optimalAdBid == null) {
            if(adBids.size() > 0) {
                PrefHelper.Debug(LinkedME.TAG, "服务器返回了广告，但是由于未安装广告主APP而无法展示广告，请先安装需要唤醒的广告主APP!");
            } else {
                PrefHelper.Debug(LinkedME.TAG, "服务器未返回任何广告，请联系LinkedME！");
            }
            return null;
        }
        AdInfo optimalAdInfo = AdInfo.convertBid(optimalAdBid);
        // The track data from the response is copied onto the chosen ad.
        optimalAdInfo.setTrack(response.getTrack());
        return optimalAdInfo;
    }

    /**
     * 数据返回监听，创建广告视图
     */
    private GetAdListener lmGetAdListener = new GetAdListener() {

        @Override
        public void onResponse(BidResponse response, LMError error) {
            // An error or a reply with no qualifying bid reports onGetAd(false); only success
            // builds the AdWebView, passing it the one-item list and onAdStatusListener.
            if(error == null) {
                AdInfo optimalAdInfo = getOptimalAdInfo(response);
                if(optimalAdInfo != null) {
                    pAdInfoList = new ArrayList<>();
                    pAdInfoList.add(optimalAdInfo);
                    adWebView = new AdWebView(mContext, AdConstants.SPLASH_POSITION, adPositionId, false, 0
                            , pAdInfoList, onAdStatusListener);
                    if(onSplashAdListener != null)
                        onSplashAdListener.onGetAd(true);
                } else {
                    if(onSplashAdListener != null)
                        onSplashAdListener.onGetAd(false);
                }
            } else {
                if(onSplashAdListener != null)
                    onSplashAdListener.onGetAd(false);
            }
        }
    };

    /**
     * 广告状态监听
     */
    OnAdStatusListener onAdStatusListener = new OnAdStatusListener() {

        @Override
        public void onClick(final AdInfo adInfo) {
            // Setting the flag stops the countdown at its next run, whether or not the ad is
            // closed below.
            skipByUser = true;
            onSplashAdListener.onClick(adInfo);

            // 下载服务可用、已授予存储写入权限且外部存储已挂载时关闭开屏广告
            if(AndroidUtils.hasService(mContext, LMDownloadService.class.getName())
                    && PermissionUtils.checkPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && Environment.getExternalStorageDirectory() != null
                    && Environment.getExternalStorageDirectory().exists()) {
                closed = true;
                destroy();
                onSplashAdListener.onClose();
            }
        }

        @Override
        public void onGetAd(boolean hasGot) {
            // Forwards the ad view's own get-ad result to the caller after the default handling.
            super.onGetAd(hasGot);
            onSplashAdListener.onGetAd(hasGot);
        }

        @Override
        public void onClose() {
            // Setting both flags stops the countdown and keeps a later skip from sending a second
            // onClose.
            skipByUser = true;
            closed = true;
            destroy();
            onSplashAdListener.onClose();
        }

        @Override
        public void onExposure(AdInfo adInfo) {
            // Reports the single chosen ad with the container's width and height for both size
            // pairs; before the container is laid out these read as 0.
            ADUtils.reportExposure(mContext
                    , pAdInfoList.get(0)
                    , adContainer.getWidth()
                    , adContainer.getHeight()
                    , adContainer.getWidth()
                    , adContainer.getHeight());
            onSplashAdListener.onExposure(adInfo);
        }

        /**
         * 已准备好显示广告
         */
        @Override
        public void onReady() {
            // 必须要在主线程（UI线程）执行添加视图操作
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The ad view fills a full-size RelativeLayout so that the skip control can
                    // sit on top of it.
                    RelativeLayout relativeLayout = new RelativeLayout(mContext);

                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    relativeLayout.addView(adWebView, relativeLayoutParams);

                    // An LMJumpView of 72 by 32 dp is added only when the caller gave no skip
                    // view; it is right-aligned with 16 dp top and right margins.
                    if(skipView == null) {
                        lmJumpView = new LMJumpView(mContext);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                AndroidUtils.dpToPx(mContext, 72),
                                AndroidUtils.dpToPx(mContext, 32));
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.setMargins(0,
                                AndroidUtils.dpToPx(mContext, 16),
                                AndroidUtils.dpToPx(mContext, 16),
                                0);

                        relativeLayout.addView(lmJumpView, layoutParams);

                        lmJumpView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                skipByUser();
                            }
                        });
                    }

                    adContainer.addView(relativeLayout);
                    onSplashAdListener.onReady();
                    // 廣告曝光事件
                    if(pAdInfoList != null && pAdInfoList.size() > 0)
                        onAdStatusListener.onExposure(pAdInfoList.get(0));

                    // The first tick reports about 5100 ms, and each later countdown run reports
                    // the time left until the deadline.
                    readyTime = System.currentTimeMillis() + 5100;
                    onSplashAdListener.onTick(readyTime - System.currentTimeMillis());
                }
            });
            // 延迟半秒后执行
            new Handler(Looper.getMainLooper()).postDelayed(countdown, 500);
        }
    };

    Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // The countdown re-posts itself every 500 ms until the deadline passes. Once skipByUser
            // is set it stops silently, without firing onClose again.
            if(!skipByUser) {
                // With the deadline 5100 ms after layout and runs about 500 ms apart, runs see
                // roughly 4600, 4100 and so on down to 100 ms left, and the next run closes.
                long delTime = readyTime - System.currentTimeMillis();
                if(delTime > 0) {
                    // 使用开发者自定义跳过视图时不存在LMJumpView
                    if(lmJumpView != null)
                        lmJumpView.setTick(delTime);
                    onSplashAdListener.onTick(delTime);
                    new Handler(Looper.getMainLooper()).postDelayed(countdown, 500);
                } else {
                    // Setting closed here makes a skip tap that comes after the deadline send no
                    // second onClose.
                    closed = true;
                    destroy();
                    onSplashAdListener.onClose();
                }
            }
        }
    };


    /**
     * 跳过点击事件
     */
    private void skipByUser() {
        // The flag is set even without a listener. destroy and onClose run only when a listener
        // exists and the ad is not closed yet.
        skipByUser = true;
        if(onSplashAdListener != null && !closed) {
            closed = true;
            destroy();
            onSplashAdListener.onClose();
        }
    }

    /**
     * The teardown is posted to the main looper; the null check and the reset mean a second call
     * does nothing.
     */
    private void destroy() {
        // 必须要在主线程（UI线程）执行销毁视图操作
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(adWebView != null) {
                    adWebView.destroy();
                    adWebView = null;
                }
            }
        });
    }
}
