/*
 * Requests one ad for a position ID, picks a single bid from the response, and reports clicks and
 * on-screen exposure for it. getAd sends an AdRequest whose callback, lmGetAdListener, stores the
 * chosen AdInfo in optimalAdInfo and notifies onAdStatusListener. On attach, the container walks
 * up its parents to the nearest RecyclerView, ListView or ViewPager and hooks a scroll or page
 * listener there. Visibility changes, scroll-idle events and page selections all lead to
 * onScrollStateChanged, which measures the locally visible rect and calls ADUtils.reportExposure,
 * throttled to one check per 500 ms. Clicks reach the host's listener first, then the ad.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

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

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LMADContainer extends FrameLayout implements View.OnClickListener {
    private String adPositionId;
    /**
     * Local visible rect from the last idle check, compared so a container that stays fully shown
     * is reported only once.
     */
    private Rect originRect;
    /**
     * Null until a response yields a usable bid; while null, viewShow does nothing and onClick
     * skips the ad click.
     */
    private AdInfo optimalAdInfo;
    /**
     * Set after a partial-view report, so the next full view is reported even when the other
     * report conditions are false.
     */
    private boolean lastPartShow = false;
    private Context mContext;
    /**
     * The list's own scroll listener, found by reflection, which the wrapper forwards every event
     * to.
     */
    private AbsListView.OnScrollListener listViewOriginalListener;
    private AbsListView wrappedListView;
    private View.OnClickListener onOriginClickListener;
    /**
     * Millisecond timestamp of the last idle check; any check within 500 ms of it is dropped.
     */
    private long lastRecordStatusTime = 0;
    private OnAdStatusListener onAdStatusListener;
    private ViewGroup scrollView;
    private ViewPager viewPager;
    private int originVisibility = View.INVISIBLE;
    /**
     * 广告是否曾经滑动
     */
    private boolean isScrolled = false;

    public String getAdPositionId() {
        return adPositionId;
    }

    public AdInfo getOptimalAdInfo() {
        return optimalAdInfo;
    }

    public void setOnAdStatusListener(OnAdStatusListener onAdStatusListener) {
        this.onAdStatusListener = onAdStatusListener;
    }

    public LMADContainer(Context context) {
        this(context, null);
    }

    public LMADContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LMADContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // A container inflated as VISIBLE starts INVISIBLE until setAdVisibility(true). The
        // value it starts with is kept for hiding later.
        originVisibility = getVisibility();
        if (originVisibility == View.VISIBLE) {
            originVisibility = View.INVISIBLE;
            setVisibility(View.INVISIBLE);
        }

        // Calls the superclass directly because the override below only stores the host's
        // listener, so clicks always pass through onClick.
        super.setOnClickListener(this);
    }

    /**
     * The host's own listener is kept and called first on every click; the container itself stays
     * the view's listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onOriginClickListener = l;
    }

    public void setAdVisibility(boolean visibility) {
        // The 500 ms delay applies only when the container is already VISIBLE; otherwise
        // onVisibilityChanged supplies its own 500 ms.
        setAdVisibility(visibility, 500);
    }

    private void setAdVisibility(boolean visibility, long delay) {
        // Setting the visibility the view already has would not notify onVisibilityChanged, so an
        // already VISIBLE container calls viewShow directly.
        if (visibility) {
            if (getVisibility() == View.VISIBLE) {
                viewShow(this, View.VISIBLE, delay); 
            } else {
                setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding restores the inflated value, so a container inflated GONE goes back to GONE
            // rather than INVISIBLE.
            setVisibility(originVisibility);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An empty rect never equals a full-view rect, so the first full view after reattaching is
        // not taken for a repeat.
        originRect = new Rect();
        // Removes the RecyclerView and ViewPager listeners so a detached container gets no more
        // scroll or page events.
        if (scrollView != null) {
            if (scrollView instanceof RecyclerView) ((RecyclerView) scrollView).removeOnScrollListener(onRecyclerScrollListener);
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(onPageChangeListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The walk stops at whichever of RecyclerView, ListView or ViewPager is nearest, so a
        // container in a list inside a pager hooks only the list; it also stops at a null parent
        // or the root view.
        View myParentView = this;
        try {
            do {
                ViewParent parent = myParentView.getParent();
                if (parent == null || parent == myParentView.getRootView()) break;
                if (parent instanceof RecyclerView || parent instanceof ListView) {
                    scrollView = (ViewGroup) parent;
                    break;
                } else if (parent instanceof ViewPager) {
                    viewPager = (ViewPager) parent;
                    break;
                }
                myParentView = (View) parent;
            } while (myParentView != null);
        } catch (Exception e) {
            // An exception during the walk clears both targets, and no listener is hooked.
            scrollView = null;
            viewPager = null;
        }

        if (scrollView != null) {
            // Removing before adding keeps a single registration when the container is attached
            // more than once.
            if (scrollView instanceof RecyclerView) {
                ((RecyclerView) scrollView).removeOnScrollListener(onRecyclerScrollListener);
                ((RecyclerView) scrollView).addOnScrollListener(onRecyclerScrollListener);
            } else if (scrollView instanceof ListView) {
                // A ListView holds only one OnScrollListener, so the existing one is wrapped
                // rather than replaced.
                setAbsListViewOnScrollListener((ListView) scrollView);
            }
        }

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(onPageChangeListener);
        }
    }

    /**
     * Depth-first search of a pager page for a container that passes isAdContainerVisible. When a
     * direct child is a container that fails the check, the loop stops for that group and its
     * later siblings are not searched. Exceptions are logged and give null.
     */
    private View findLMADContainer(View childAt) {
        try {
            if (childAt instanceof LMADContainer) {
                PrefHelper.DebugInner("ViewPager子视图为LMADContainer实例！");
                if (isAdContainerVisible((LMADContainer) childAt)) {
                    return childAt;
                }
            }
            if (childAt instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) childAt;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View view = viewGroup.getChildAt(i);
                    if (view instanceof LMADContainer) {
                        PrefHelper.DebugInner("ViewPager子视图的子视图为LMADContainer实例！");
                        if (isAdContainerVisible((LMADContainer) view)) {
                            return view;
                        }
                        break;
                    } else {
                        View lMADContainer = findLMADContainer(view);
                        if (lMADContainer != null) {
                            return lMADContainer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            PrefHelper.Debug(LinkedME.TAG, e.getMessage());
        }
        return null;
    }

    /**
     * True when getLocalVisibleRect reports a visible part and the rect has positive right and
     * bottom edges; for example, rect (0,0,320,50) passes and an empty rect fails.
     */
    private boolean isAdContainerVisible(LMADContainer lmadContainer) {
        Rect rect = new Rect();
        boolean visible = getLocalVisibleRect(rect);
        PrefHelper.DebugInner("isAdContainerVisible +++ rect =" + visible + " rect.left = " + rect.left + ", rect.top = " + rect.top + ", rect.right = " + rect.right + ", rect.bottom = " + rect.bottom);
        if (visible && rect.right > 0 && rect.bottom > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be an ancestor whose visibility changed, so the checks in viewShow run
        // against that view.
        viewShow(changedView, visibility, 500);
    }

    /**
     * @param changedView 发生可见性改变的视图容器
     * @param visibility  可见性
     * @param delay       延迟时间
     */
    private void viewShow(@NonNull View changedView, int visibility, long delay) {
        // The check needs a loaded ad plus a VISIBLE, shown view in a visible window while the
        // screen is interactive; each failing case is logged separately.
        if (visibility != View.VISIBLE || optimalAdInfo == null) {
            PrefHelper.Debug(LinkedME.TAG, "广告视图暂不可见！");
        } else {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (changedView.getVisibility() != View.VISIBLE) {
                PrefHelper.DebugInner(optimalAdInfo.getAdid() + "+曝光失败：广告视图非Visible！");
            } else if (!changedView.isShown()) {
                PrefHelper.DebugInner(optimalAdInfo.getAdid() + "+曝光失败：广告父视图存在非Visible属性！");
            } else if (changedView.getWindowVisibility() != View.VISIBLE) {
                PrefHelper.DebugInner(optimalAdInfo.getAdid() + "+曝光失败：广告所属window不可见！");
            } else {
                if (powerManager != null) {
                    boolean interactive;
                    // isInteractive is used above KITKAT; older releases fall back to isScreenOn.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        interactive = powerManager.isInteractive();
                    } else {
                        interactive = powerManager.isScreenOn();
                    }
                    if (interactive) {
                        // isScrolled is only ever set to true in this class, so after the first
                        // user scroll, visibility changes no longer start checks and the scroll
                        // listeners take over.
                        if (!isScrolled) {
                            if (delay == 0) {
                                // With isGetAd true, onScrollStateChanged reports a full view even
                                // if its rect is unchanged, and skips reports for partial views.
                                onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE, true);
                            } else {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE, true);
                                    }
                                }, delay);
                            }
                        }
                        PrefHelper.Debug(LinkedME.TAG, "广告视图可见！");
                    } else {
                        PrefHelper.DebugInner(optimalAdInfo.getAdid() + "+曝光失败：屏幕关闭！");
                    }
                } else {
                    PrefHelper.DebugInner(optimalAdInfo.getAdid() + "+曝光失败");
                }
            }
        }
    }

    /**
     * 获取常规单条位广告
     *
     * @param adPositionId 广告位ID
     */
    public void getAd(String adPositionId) {
        // This overload and the next one pass a null listener, which replaces any listener set
        // earlier with setOnAdStatusListener.
        getAd(adPositionId, false);
    }

    /**
     * 获取常规单条位广告
     *
     * @param adPositionId 广告位ID
     * @param test         是否为测试模式
     */
    public void getAd(String adPositionId, boolean test) {
        getAd(adPositionId, test, null);
    }

    /**
     * 获取常规单条位广告
     *
     * @param adPositionId 广告位ID
     * @param adStatusListener  广告事件监听器
     */
    public void getAd(String adPositionId, OnAdStatusListener adStatusListener) {
        // An empty searchId fails the TextUtils.isEmpty check and is left out of the request.
        getAd(adPositionId, "", null, null, null, false, adStatusListener);
    }

    /**
     * 获取常规单条位广告
     *
     * @param adPositionId 广告位ID
     * @param test         是否为测试模式
     * @param adStatusListener  广告事件监听器
     */
    public void getAd(String adPositionId, boolean test, OnAdStatusListener adStatusListener) {
        getAd(adPositionId, "", null, null, null, test, adStatusListener);
    }

    /**
     * 获取常规单条位广告
     *  @param adPositionId 广告位ID
     * @param searchId    可选条目：搜索关键词,推荐请附带
     * @param user        可选条目：用户画像,推荐请附带
     * @param site        可选条目：站点画像,推荐请附带
     * @param geo         可选条目：设备gps画像,可不传递
     * @param test        是否为测试模式
     * @param adStatusListener 广告事件监听器
     */
    public void getAd(String adPositionId, String searchId, LMUser user, LMSite site, LMGeo geo, boolean test, OnAdStatusListener adStatusListener) {
        // Both values are stored before sending so the callback uses them; a later call replaces
        // them, while optimalAdInfo changes only when its response arrives.
        this.adPositionId = adPositionId;
        this.onAdStatusListener = adStatusListener;
        JSONObject outParams = new JSONObject();
        try {
            // JSONObject.putOpt ignores a null value, so a null position ID is simply left out.
            outParams.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            if (!TextUtils.isEmpty(searchId)) {
                outParams.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), searchId);
            }
            if (user != null) {
                outParams.putOpt(ApiPaths.AdField.USER.getValue(), user);
            }
            if (site != null) {
                outParams.putOpt(ApiPaths.AdField.SITE.getValue(), site);
            }
            if (geo != null) {
                outParams.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), geo);
            }
            // The test flag is sent as 1 or 0 rather than as a boolean.
            outParams.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);

            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);
            // The response comes back through lmGetAdListener.
            AdRequest adRequest = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(),
                    outParams, lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(),
                    LinkedME.getLinkActiveInstance().getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(adRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse adResponse, LMError error) {
            // On an error the previous optimalAdInfo stays in place, while a response without a
            // usable bid sets it to null; in each case both onGetAd overloads are called in turn.
            if (error == null) {
                //取得最优广告信息
                optimalAdInfo = getOptimalAdInfo(adResponse);
                if (optimalAdInfo != null) {
                    if (onAdStatusListener != null) {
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


    /**
     * Scans bids in order. A type 2 bid is taken at once if both ADUtils checks pass, otherwise
     * skipped; types other than 0 and 2 are skipped. A type 0 bid is taken at once when its
     * install check is off or its app is installed; otherwise the first one whose hasWebView is
     * "1" is kept as a fallback while the scan goes on. Example: [type 0 not installed with web
     * view, type 0 installed] returns the second bid.
     */
    private AdInfo getOptimalAdInfo(BidResponse bidResponse) {
        ArrayList<AdBid> bidList = bidResponse.getSeatBid();
        AdBid optimalAdBid = null;
        for (AdBid adBid : bidList) {
            if (adBid.getAdType() == 2) {
                if (ADUtils.canShowTypeTwoAd() && ADUtils.isTypeTwoAdEnabled()) {
                    optimalAdBid = adBid;
                    break;
                }
                continue;
            } else if (adBid.getAdType() != 0) {
                continue;
            }
            if(!adBid.isCheckInstallEnabled()){
                optimalAdBid = adBid;
                break;
            }
            if (ADUtils.isAppInstalled(LinkedME.getLinkActiveInstance().getApplicationContext(), adBid.getAdContent().getPkgName())) {
                optimalAdBid = adBid;
                break;
            } else if (optimalAdBid == null) {
                if (TextUtils.equals(adBid.getAdContent().getHasWebView(), "1")) {
                    optimalAdBid = adBid;
                }
            }
        }
        // A non-empty list here means bids came back but none were usable, which is logged
        // differently from an empty response.
        if (optimalAdBid == null) {
            if (bidList.size() > 0) {
                PrefHelper.Debug(LinkedME.TAG, "服务器返回了广告，但是由于未安装广告主APP而无法展示广告，请先安装需要唤醒的广告主APP!");
            } else {
                PrefHelper.Debug(LinkedME.TAG, "服务器未返回任何广告，请联系ExampleAds！");
            }
            return null;
        }
        AdInfo adInfo = AdInfo.convertBid(optimalAdBid);
        // The response-level track value is copied onto the chosen ad.
        adInfo.setTrack(bidResponse.getTrack());
        return adInfo;
    }

    @Override
    public void onClick(View view) {
        // The host listener runs on every click, whatever the ad state, and receives the container
        // as the clicked view.
        if (onOriginClickListener != null) onOriginClickListener.onClick(this);
        // The ad click is reported only with a loaded ad and a VISIBLE container; the two logs
        // tell a hidden container apart from a missing ad.
        if (optimalAdInfo != null && getVisibility() == View.VISIBLE){
            if (onAdStatusListener != null) onAdStatusListener.onClick(optimalAdInfo);
            ADUtils.clickAd(mContext, optimalAdInfo);
        } else if(getVisibility() != View.VISIBLE) {
            PrefHelper.Debug(LinkedME.TAG, "请在获取到广告后调用setAdVisibility(boolean visibility)方法显示广告！");
        } else {
            PrefHelper.Debug(LinkedME.TAG, "SDK集成存在问题，请排查！");
        }
    }

    private void setAbsListViewOnScrollListener(AbsListView absListView) {
        if (absListView != null) {
            try {
                // 通过反射取得ListView原有的OnScrollListener
                Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
                field.setAccessible(true);
                AbsListView.OnScrollListener listViewOL = (AbsListView.OnScrollListener) field.get(absListView);
                // Skips re-wrapping when this listener is already installed, or when another
                // container's listener, installed after this one wrapped the same list, chains on to
                // it. Otherwise the listeners would chain to each other and recurse.
                boolean chainedAbove = absListView == wrappedListView && listViewOL != null
                        && listViewOL.getClass() == onListScrollListener.getClass();
                if (listViewOL != onListScrollListener && !chainedAbove) {
                    // The saved listener may be null or another container's wrapper; either way
                    // the wrapper forwards to it.
                    listViewOriginalListener = listViewOL;
                    wrappedListView = absListView;
                    absListView.setOnScrollListener(onListScrollListener);
                }
            } catch (Exception e) {
                PrefHelper.DebugInner("反射获取AbsListView#OnScrollListener异常");
            }
        }
    }

    AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // The exposure check runs 100 ms after the state change on this view's queue, while
            // the original listener gets the event at once.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    LMADContainer.this.onScrollStateChanged(scrollState, false);
                }
            }, 100);
            if (listViewOriginalListener != null) {
                //触发原有的OnScrollListener
                listViewOriginalListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only a first visible item other than 0 counts as scrolling, so small moves within
            // the first item do not set isScrolled.
            if (firstVisibleItem != 0) isScrolled = true;
            if (listViewOriginalListener != null) {
                //触发原有的OnScrollListener
                listViewOriginalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    RecyclerView.OnScrollListener onRecyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Same 100 ms delayed check as the list wrapper; nothing is forwarded because
            // RecyclerView keeps its other listeners itself.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    LMADContainer.this.onScrollStateChanged(newState, false);
                }
            }, 100);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only vertical movement sets isScrolled; horizontal scrolling does not.
            if (dy != 0) isScrolled = true;
        }
    };

    /**
     * Only page selection acts; the other two callbacks are left empty.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // getChildCount counts the pages the pager currently holds as views, not the adapter's
            // page count.
            PrefHelper.DebugInner("viewpager 页面数为：" + viewPager.getChildCount() + ",被选中的项为：" + position);
            // After 500 ms, each held page is searched; on the first match this container is made
            // visible with no delay, so viewShow runs its check at once if it was already VISIBLE.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrefHelper.DebugInner("开始查找ViewPager中是否包含LMADContainer实例！");
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        View childAt = viewPager.getChildAt(i);
                        View lMADContainer = findLMADContainer(childAt);
                        if (lMADContainer != null) {
                            setAdVisibility(true, 0);
                            PrefHelper.DebugInner("ViewPager子视图中含有LMADContainer实例！");
                            break;
                        }
                    }
                }
            }, 500);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void onScrollStateChanged(int scrollState, boolean isGetAd) {
        // Any call within 500 ms of the last idle check returns; only the idle state updates the
        // timestamp, so other states neither report nor reset the throttle.
        if(System.currentTimeMillis() - lastRecordStatusTime < 500){
            return;
        }
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            lastRecordStatusTime = System.currentTimeMillis();
            int[] screenLocation = new int[2];
            getLocationOnScreen(screenLocation);
            PrefHelper.DebugInner("onScrollStateChanged +++ screenLocation = screenLocation[0] = " + screenLocation[0] + ", screenLocation[1] = " + screenLocation[1]);

            PrefHelper.DebugInner("onScrolled +++++++ width = " + getWidth() + ", height = " + getHeight() + ", getMeasuredWidth = " + getMeasuredWidth() + ", getMeasuredHeight= " + getMeasuredHeight());
            int containerWidth = 0;
            int containerHeight = 0;
            int containerVisibleWidth = 0;
            int containerVisibleHeight = 0;
            Rect rect = new Rect();
            // The rect is in local coordinates, so for a 300 by 100 container, (0,0,300,100) means
            // fully shown, (0,40,300,100) means the top 40 pixels are clipped, and (0,0,300,70)
            // means the bottom 30 are clipped.
            boolean visible = getLocalVisibleRect(rect);
            PrefHelper.DebugInner("onScrolled +++ rect =" + visible + " rect.left = " + rect.left + ", rect.top = " + rect.top + ", rect.right = " + rect.right + ", rect.bottom = " + rect.bottom);
            containerVisibleWidth = rect.right;
            containerVisibleHeight = rect.bottom;
            containerWidth = getWidth();
            containerHeight = getHeight();
            // A zero-sized container is not reported, and originRect is left unchanged.
            if (containerWidth <= 0 || containerHeight <= 0) {
                PrefHelper.DebugInner("视图不可见，无法上报曝光数据！");
                return;
            }

            if (rect.left == 0 && rect.top == 0 && rect.right == containerWidth && rect.bottom == containerHeight) {
                // A full view with the same rect as the last check is skipped unless forced by
                // isGetAd, so a container that stays on screen is counted once.
                if (originRect != null && originRect.equals(rect) && !isGetAd) {
                    PrefHelper.DebugInner("如果视图一直处于全部展示状态，则只上报一次");
                    return;
                }
                // A screen position of exactly (0,0) is taken as not on screen and is not
                // reported.
                if (screenLocation[0] == 0 && screenLocation[1] == 0) {
                    PrefHelper.DebugInner("不在屏幕中显示则不上报");
                    return;
                }
                containerVisibleWidth = containerWidth;
                containerVisibleHeight = containerHeight;
                PrefHelper.DebugInner("视图全部展示");
                // A full view is reported only after a scroll, a forced check, a non-VISIBLE state
                // or a previous partial view.
                if (isScrolled || isGetAd || getVisibility() != View.VISIBLE || lastPartShow) {
                    ADUtils.reportExposure(mContext, optimalAdInfo, containerWidth, containerHeight, containerVisibleWidth, containerVisibleHeight);
                }
                lastPartShow = false;
            } else if (rect.bottom == containerHeight) {
                containerVisibleWidth = containerWidth;
                containerVisibleHeight = containerHeight - rect.top;
                PrefHelper.DebugInner("视图部分展示，containerWidth = " + containerWidth + ", containerHeight = " + containerHeight + ", containerVisibleWidth = " + containerVisibleWidth + ", containerVisibleHeight = " + containerVisibleHeight + ", 显示百分比：" + containerVisibleHeight / (float) containerHeight);
                if (!isGetAd) {
                    ADUtils.reportExposure(mContext, optimalAdInfo, containerWidth, containerHeight, containerVisibleWidth, containerVisibleHeight);
                }
                lastPartShow = true;
            } else if (rect.top == 0) {
                containerVisibleWidth = containerWidth;
                containerVisibleHeight = rect.bottom;
                PrefHelper.DebugInner("视图部分展示，containerWidth = " + containerWidth + ", containerHeight = " + containerHeight + ", containerVisibleWidth = " + containerVisibleWidth + ", containerVisibleHeight = " + containerVisibleHeight + ", 显示百分比：" + containerVisibleHeight / (float) containerHeight);
                if (!isGetAd) {
                    ADUtils.reportExposure(mContext, optimalAdInfo, containerWidth, containerHeight, containerVisibleWidth, containerVisibleHeight);
                }
                lastPartShow = true;
            }
            // Stored on every idle check that gets this far, including rects clipped at both top
            // and bottom, which match no branch.
            originRect = rect;
        }
    }
}
