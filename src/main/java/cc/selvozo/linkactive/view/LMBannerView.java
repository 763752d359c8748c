/*
 * Requests a banner ad for a position, turns the bid response into one AdInfo per image, shows the
 * entries as pages of an LMViewPager and rotates them on a timer. getAdWithFrame sends an
 * AdRequest whose reply reaches lmGetAdListener. That listener filters the reply with
 * getProcessedAdList, then showBannerView refills processedAdInfoList, refreshes the adapter,
 * restarts autoSwitch and makes the banner visible. The list is shared by the adapter, the page
 * listener, the timer and the click handler, so it is changed in place and never reassigned. Hosts
 * call lmAdOnPause and lmAdOnResume to stop and restart rotation, through the cancelSwitch flag
 * and the switchTask/scheduledExecutorService pair.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.support.annotation.Dimension;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import cc.selvozo.linkactive.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搭建banner广告布局，其中图片采用LMImageView显示
 */
public class LMBannerView extends RelativeLayout {

    /**
     * Stored by getAdWithFrame, then used in the request and in the rotation debug log.
     */
    private String adPositionId;     //广告位id
    /**
     * The same instance is handed to AdPagerAdapter in initView. It is only cleared, refilled or
     * shrunk, because assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<AdInfo> processedAdInfoList;    //轮播中要显示的广告
    /**
     * Index the timer treats as showing. Only a timer tick advances it and autoSwitch clamps it.
     * onPageSelected does not update it, so a manual swipe leaves it unchanged.
     */
    private int currentPosition = 0;
    private LMViewPager lmViewPager;
    private AdPagerAdapter mPagerAdapter;
    private Context mContext;
    private CloseView closeView;
    private OnAdStatusListener onAdStatusListener;
    /**
     * Set by lmAdOnPause, and by a click that leaves one ad or none. Every timer tick checks it
     * first.
     */
    private boolean cancelSwitch = false;
    /**
     * Replaced on each autoSwitch that starts rotation. Both fields stay null while rotation has
     * never started.
     */
    ScheduledExecutorService scheduledExecutorService;
    ScheduledFuture<?> switchTask;

    /**
     * Null until getAdWithFrame has been called.
     */
    public String getAdPositionId() {
        return adPositionId;
    }

    /**
     * 调用此方法，可以使banner关闭按钮的显示/消失，默认消失
     *
     * @param enableCloseAd 是否开启关闭功能
     */
    public void enableCloseAd(boolean enableCloseAd) {
        // closeView is created by initView, which the constructors call. It starts GONE, so this
        // toggles it from that default.
        if(closeView == null)
            return;
        if (enableCloseAd) {
            closeView.setVisibility(VISIBLE);
        } else {
            closeView.setVisibility(GONE);
        }
    }

    /**
     * 设置关闭按钮的半径大小，默认为8dp
     * @param radius 半径的大小，单位为dp
     *               若关闭按钮宽高都为5dp，那么需要向本方法中传入 5/2
     */
    public void setCloseButtonRadius(@Dimension int radius){
        // The radius is doubled to get the diameter in dp, then converted with
        // AndroidUtils.dpToPx. For example, radius 8 gives 16dp, the same size initView sets.
        ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
        layoutParams.width = AndroidUtils.dpToPx(mContext, radius*2);
        layoutParams.height = AndroidUtils.dpToPx(mContext, radius*2);
        closeView.setLayoutParams(layoutParams);
    }

    /**
     * Two-argument constructor used for layout inflation; it passes defStyleAttr 0.
     */
    public LMBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LMBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Children and the adapter must exist before any getAdWithFrame call, because the response
        // path uses them.
        initView(context);
    }

    /**
     * 初始化控件
     *
     * @param context
     */
    private void initView(Context context) {
        processedAdInfoList = new ArrayList<>();
        // The pager fills the layout and is added before the close button, so the button draws on
        // top of it.
        lmViewPager = new LMViewPager(context);
        LayoutParams viewPagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lmViewPager.setLayoutParams(viewPagerParams);
        lmViewPager.setCanScroll(true);

        addView(lmViewPager);

        closeView = new CloseView(context);
        // The close button is a 16dp square at the right edge, vertically centred, with a 6dp
        // right margin.
        int width = AndroidUtils.dpToPx(context, 16.0F);
        int height = AndroidUtils.dpToPx(context, 16.0F);
        LayoutParams closeParams = new LayoutParams(width, height);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.addRule(CENTER_VERTICAL);
        closeParams.setMargins(0, 0, AndroidUtils.dpToPx(context, 6.0F), 0);
        closeView.setLayoutParams(closeParams);
        closeView.setVisibility(GONE);
        addView(closeView);

        // The adapter shares processedAdInfoList, so later changes to the list reach it through
        // notifyDataSetChanged.
        mPagerAdapter = new AdPagerAdapter(processedAdInfoList);
        lmViewPager.setAdapter(mPagerAdapter);
        // The whole banner stays hidden until showBannerView gets at least one ad.
        setVisibility(GONE);

        lmViewPager.addOnPageChangeListener(new LMViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reports AD_CODE_11 for every page the pager reports as selected. The position
                // indexes processedAdInfoList.
                ADUtils.reportAdEvent(mContext, processedAdInfoList.get(position), AdConstants.AD_CODE_11);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the banner and forwards onClose to the host's listener, if one is set.
                setVisibility(GONE);
                if (onAdStatusListener != null) {
                    onAdStatusListener.onClose();
                }
            }
        });
    }

    /**
     * 根据pop位id获取广告图片后，将其显示在本View中
     *
     * @param adPositionId Ad position ID, which can be obtained when ad is called out
     */
    public void getAdWithFrame(String adPositionId) {
        // Every shorter overload ends in the seven-argument version. The defaults are an empty
        // searchId (so it is not sent), null user, site and geo, and test false.
        getAdWithFrame(adPositionId, false);
    }

    /**
     * 显示广告，若需要测试，则将第二个参数置为true
     *
     * @param adPositionId Ad position ID, which can be obtained when ad is called out
     * @param test         Specify whether to enable test mode
     */
    public void getAdWithFrame(String adPositionId, boolean test) {
        getAdWithFrame(adPositionId, test, null);
    }

    /**
     * 显示广告，若需要接收广告状态，则需要传递listener
     *
     * @param adPositionId       Ad position ID, which can be obtained when ad is called out
     * @param onAdStatusListener Receiver status control monitor
     */
    public void getAdWithFrame(String adPositionId, final OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", null, null, null, false, onAdStatusListener);
    }

    /**
     * 显示广告，若需要测试，则将第二个参数置为true且接收广告状态，则需要传递listener
     *
     * @param adPositionId       Ad position ID, which can be obtained when ad is called out
     * @param test               Specify whether to enable test mode
     * @param onAdStatusListener Receiver status control monitor
     */
    public void getAdWithFrame(String adPositionId, boolean test, final OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", null, null, null, test, onAdStatusListener);
    }

    /**
     * 显示广告，并传入用户信息，若需要接收广告状态，则需要传递listener
     *
     * @param adPositionId       Ad position ID, which can be obtained when ad is called out
     * @param lmUser             参考lmUser参数说明
     * @param onAdStatusListener Receiver status control monitor
     */
    public void getAdWithFrame(String adPositionId, LMUser lmUser, final OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", lmUser, null, null, false, onAdStatusListener);
    }

    /**
     * 参数类方法，可以传入更为详细的参数
     *
     * @param adPositionId       Ad position ID, which can be obtained when ad is called out
     * @param searchId           Ad transaction code, sent with the request when not empty
     * @param lmUser             给物料提供用户相关信息，参考LMUser说明
     * @param lmSite             给物料提供广告场所相关信息，参考LMSite说明
     * @param lmGeo              给物料提供地理位置信息，参考LMGeo说明
     * @param test               是否作为测试请求发送，默认值false
     * @param onAdStatusListener 广告状态监听器
     */
    public void getAdWithFrame(String adPositionId, String searchId, LMUser lmUser,
                               LMSite lmSite, LMGeo lmGeo, boolean test, final OnAdStatusListener onAdStatusListener) {
        // Both values are saved before the request is sent, so the response and the debug logging
        // use them. A later call replaces the listener for any reply still pending.
        this.adPositionId = adPositionId;
        this.onAdStatusListener = onAdStatusListener;
        JSONObject mAdRequestParamsJO = new JSONObject();
        try {
            mAdRequestParamsJO.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            // TextUtils.isEmpty is true for both null and "", so either value leaves the field
            // out.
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
            // The test flag is sent as 1 or 0, not as a boolean.
            mAdRequestParamsJO.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);
            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);
            // The request runs through the LinkActive singleton and uses the application context.
            // Its result arrives in lmGetAdListener.
            AdRequest adRequest = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), mAdRequestParamsJO,
                    lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(),
                    mContext.getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(adRequest);
        } catch (JSONException e) {
            // If building the parameters fails, no request is sent and onGetAd is never called.
            e.printStackTrace();
        }
    }

    /**
     * 广告回调
     */
    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError error) {
            // There are three outcomes. An error gives onGetAd(false), an empty filtered list
            // gives onGetAd(false), and otherwise the ads are shown and then onGetAd(true) is
            // called.
            if (error == null) {
                ArrayList<AdInfo> mAdInfos = getProcessedAdList(bidResponse);
                if (mAdInfos.size() > 0) {
                    showBannerView(mAdInfos);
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
     * Refills the shared list in place. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged rebuilds every page.
     */
    private void showBannerView(ArrayList<AdInfo> pAdInfoList) {
        processedAdInfoList.clear();
        processedAdInfoList.addAll(pAdInfoList);
        PrefHelper.Debug(LinkedME.TAG, "显示的物料数量为：" + processedAdInfoList.size());
        mPagerAdapter.notifyDataSetChanged();
        // Starts the rotation timer anew when more than one ad is shown.
        autoSwitch();
        setVisibility(VISIBLE);
    }

    /**
     * With more than one ad, rotate every 3s after a 2s delay, on a timer that replaces any earlier
     * one. With exactly one, report the event once here, since no page change will. With none, do
     * nothing.
     */
    private void autoSwitch() {
        if (processedAdInfoList != null) {
            if (processedAdInfoList.size() > 1) {
                // The earlier timer is cancelled and its executor shut down first, so only one
                // rotation runs at a time.
                if (switchTask != null) {
                    switchTask.cancel(true);
                    scheduledExecutorService.shutdown();
                }
                // After a click on the last page, or a shorter response, the rotation goes on
                // from the last page of the list.
                if (currentPosition >= processedAdInfoList.size()) {
                    currentPosition = processedAdInfoList.size() - 1;
                }
                // The factory only delegates to the default factory, so each timer gets one plain
                // non-daemon thread.
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(@NonNull Runnable runnable) {
                        return Executors.defaultThreadFactory().newThread(runnable);
                    }
                });
                // The first tick comes after 2000 ms and later ticks every 3000 ms, timed from
                // each start.
                switchTask = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // Once a scheduleAtFixedRate task throws, the executor runs it no more.
                        // The throw therefore ends this timer, in addition to the cancel.
                        if (cancelSwitch) {
                            switchTask.cancel(true);
                            scheduledExecutorService.shutdown();

                            throw new RuntimeException("停止广告轮播！");
                        }
                        // This runs on the timer thread, so the page change is posted to this
                        // view's UI thread.
                        if (currentPosition < processedAdInfoList.size()) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The size is read again inside the posted task, because the
                                    // list may change before it runs. For example, with size 3 and
                                    // currentPosition 2, (2+1)%3 gives 0 and the rotation wraps to
                                    // the first page.
                                    int nextPosition = (currentPosition + 1) % processedAdInfoList.size();
                                    PrefHelper.DebugInner(adPositionId + ",切换viewpager,currentPosition=" + currentPosition + ",nextPosition=" + nextPosition + ", size=" + processedAdInfoList.size());
                                    lmViewPager.setCurrentItemInternal(nextPosition, true, true);
                                    currentPosition = nextPosition;
                                }
                            });
                        }
                    }
                }, 2000L, 3000L, TimeUnit.MILLISECONDS);
            } else if (processedAdInfoList.size() == 1) {
                // With one ad no page change happens, so the event is reported here. Each resume
                // with exactly one ad reports it again.
                ADUtils.reportAdEvent(mContext, processedAdInfoList.get(0), AdConstants.AD_CODE_11);
            }
        }
    }

    /**
     * Only calls super; no custom layout is done.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void lmAdOnPause() {
        // cancel(true) stops the timer and may interrupt a running tick, and its thread ends. The
        // flag also ends any tick that starts afterwards. lmAdOnResume starts a new timer.
        cancelSwitch = true;
        // switchTask is null if rotation never started, for example when only one ad was shown.
        if (switchTask != null) {
            switchTask.cancel(true);
            scheduledExecutorService.shutdown();
        }
        PrefHelper.DebugInner("banner on pause");
    }

    /**
     * Clears the flag before autoSwitch; otherwise the new timer's first tick would stop it at
     * once.
     */
    public void lmAdOnResume() {
        cancelSwitch = false;
        autoSwitch();
        PrefHelper.DebugInner("banner on resume");
    }

    /**
     * Only calls super; no custom measuring is done.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 对服务器返回的广告数组进行处理，需要检查安装的广告仅在已安装或标志为"1"时保留
     *
     * @param bidResponse 服务器返回的广告数据
     * @return 可展示的广告列表
     */
    @NonNull
    private ArrayList<AdInfo> getProcessedAdList(BidResponse bidResponse) {
        // A bid that needs an install check is kept only if its package is installed or its
        // hasWebView is "1". Other bids are always kept. Each kept bid gives one AdInfo per image,
        // all sharing the response's track. For example, 3 images with the check on, the app not
        // installed and flag "0" give no entries, while flag "1" gives 3.
        ArrayList<AdBid> ads = bidResponse.getSeatBid();
        ArrayList<AdInfo> mAdInfos = new ArrayList<>();
        if (ads == null || ads.size() < 1)
            return mAdInfos;
        for (AdBid adBid : ads) {
            if (adBid.isCheckInstallEnabled()) {
                if (ADUtils.isAppInstalled(mContext, adBid.getAdContent().getPkgName())) {
                    ArrayList<String> img_url_list = adBid.getAdContent().getImgs();
                    for (int j = 0; j < img_url_list.size(); j++) {
                        AdInfo mAdInfo = AdInfo.convertBid(adBid);
                        mAdInfo.setImg_url(img_url_list.get(j));
                        mAdInfo.setTrack(bidResponse.getTrack());
                        mAdInfos.add(mAdInfo);
                    }
                    continue;
                } else if (TextUtils.equals(adBid.getAdContent().getHasWebView(), "1")) {    // 未安装时，仅当标志为"1"时仍然添加
                    ArrayList<String> img_url_list = adBid.getAdContent().getImgs();
                    for (int j = 0; j < img_url_list.size(); j++) {
                        AdInfo mAdInfo = AdInfo.convertBid(adBid);
                        mAdInfo.setImg_url(img_url_list.get(j));
                        mAdInfo.setTrack(bidResponse.getTrack());
                        mAdInfos.add(mAdInfo);
                    }
                }
            } else {
                ArrayList<String> img_url_list = adBid.getAdContent().getImgs();
                for (int j = 0; j < img_url_list.size(); j++) {
                    AdInfo mAdInfo = AdInfo.convertBid(adBid);
                    mAdInfo.setImg_url(img_url_list.get(j));
                    mAdInfo.setTrack(bidResponse.getTrack());
                    mAdInfos.add(mAdInfo);
                }
            }
        }
        return mAdInfos;
    }


    /**
     * Builds one LMImageView page per entry of the shared list.
     */
    private class AdPagerAdapter extends LMPagerAdapter {
        private ArrayList<AdInfo> adInfos;

        public AdPagerAdapter(ArrayList<AdInfo> adInfos) {
            this.adInfos = adInfos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new full-size FIT_XY image view. Its clicks return through
            // onBannerAdStatusListener.
            LMImageView lmImageView = new LMImageView(container.getContext());
            lmImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            lmImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lmImageView.setOnAdStatusListener(onBannerAdStatusListener);
            container.addView(lmImageView);
            lmImageView.showAdInfo(adInfos.get(position));
            return lmImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page view; nothing else is released.
            container.removeView((LMImageView) object);
        }

        @Override
        public int getCount() {
            // Reads the shared list's size each time, so it follows every in-place change.
            return adInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning POSITION_NONE makes the pager drop and recreate every page on each data
         * change.
         */
        @Override
        public int getItemPosition(Object object) {
            // 每次刷新数据时重新创建页面
            return POSITION_NONE;
        }
    }

    /**
     * Given to every page, so page events pass through this view before reaching the host's
     * listener.
     */
    private OnAdStatusListener onBannerAdStatusListener = new OnAdStatusListener() {
        @Override
        public void onClick(AdInfo adInfo) {
            // The host is told first. Then the clicked ad is removed with List.remove(Object),
            // which drops only the first matching entry.
            if (onAdStatusListener != null) {
                onAdStatusListener.onClick(adInfo);
            }
            processedAdInfoList.remove(adInfo);
            mPagerAdapter.notifyDataSetChanged();
            // The banner hides once the last ad has been clicked.
            if (processedAdInfoList.size() == 0) {
                setVisibility(GONE);
            }
            // With more than one ad left, rotation restarts with a new timer. Otherwise it is
            // cancelled and the flag is set so that no tick runs.
            if (processedAdInfoList.size() > 1) {
                cancelSwitch = false;
                autoSwitch();
            } else {
                cancelSwitch = true;
                if (switchTask != null) {
                    switchTask.cancel(true);
                    scheduledExecutorService.shutdown();
                }
            }
        }

        @Override
        public void onGetAd(boolean isSuccess) {
            // Forwarded to the host's listener unchanged.
            if (onAdStatusListener != null) {
                onAdStatusListener.onGetAd(isSuccess);
            }
        }

        @Override
        public void onClose() {
            // Forwarded to the host's listener unchanged. The banner itself is not hidden on this
            // path.
            if (onAdStatusListener != null) {
                onAdStatusListener.onClose();
            }
        }
    };
}
