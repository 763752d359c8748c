/*
 * Shows one ad image that stays hidden until an ad has been chosen and its picture has arrived.
 * getAdWithFrame builds a JSON request and sends it through the shared instance returned by
 * getLinkActiveInstance(). The reply comes back in getAdListener, which uses pickAdInfo to choose
 * one bid and then hands its image URL to loadImage. loadImage fetches the picture through
 * ImageLoader, and its callback makes the view visible, with an optional fade-in. The chosen
 * AdInfo is shared by the listener callbacks and the click handler, and onDetachedFromWindow
 * cancels any image request still running.
 */
package cc.selvozo.linkactive.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.widget.ImageView;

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
import cc.selvozo.linkactive.network.ImageLoader;
import cc.selvozo.linkactive.referral.LMError;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.ApiPaths;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class LMImageView extends AppCompatImageView implements View.OnClickListener {
    /**
     * Kept for the click handler, for install checks in pickAdInfo and to get the application
     * context for ad requests.
     */
    private Context context;
    private String adPositionId;
    private String searchId;
    /**
     * Stays null until a bid is chosen in getAdListener or showAdInfo is called; onClick passes it
     * on as it stands.
     */
    private AdInfo adInfo; //广告数据

    private OnAdStatusListener onAdStatusListener;
    /**
     * The latest image request. loadImage compares its URL with a new one to skip repeats, and
     * cancels it on a new URL, an empty URL or detach.
     */
    private ImageLoader.ImageContainer imageRequest; //图片请求类

    /**
     * A value of 0 means unset. showDefaultImage then clears the bitmap instead of setting a
     * resource.
     */
    private int defaultImageResId; //默认图片资源
    private int errorImageResId; //错误图片资源

    /**
     * Fade-in length in milliseconds, used by both branches of fadeIn.
     */
    private int animationDuration = 800;
    private Interpolator animationInterpolator = new AccelerateInterpolator();
    /**
     * When true, the image callback sets alpha to 0 before showing the view and then calls fadeIn.
     */
    private boolean showAnimation = false; //是否显示渐现动画

    public AdInfo getOptimalAdInfo() {
        return adInfo;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    private Interpolator getAnimationInterpolator() {
        return animationInterpolator;
    }

    public void setAnimationInterpolator(Interpolator animationInterpolator) {
        this.animationInterpolator = animationInterpolator;
    }

    private boolean isShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }

    public LMImageView(Context context) {
        this(context, null, 0);
    }

    public LMImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The view registers itself as its own click listener and starts GONE. The image callback in
     * loadImage is the only place that makes it VISIBLE.
     */
    public LMImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        setOnClickListener(this);
        setVisibility(View.GONE);
    }

    public void setDefaultImageResId(int defaultImage) {
        this.defaultImageResId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        this.errorImageResId = errorImage;
    }

    @Override
    public void onClick(View v) {
        if (onAdStatusListener != null) {
            onAdStatusListener.onClick(adInfo);
        }

        // The click is reported to ADUtils after the app listener has been told, whether or not a
        // listener is set.
        ADUtils.clickAd(context, adInfo);
    }

    /**
     * On success with a chosen ad, both onGetAd overloads fire, first the one-argument form and
     * then the one that carries the AdInfo. In every other case both fire with false.
     */
    private GetAdListener getAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError error) {
            if (error == null) {
                // Null when the bid list is empty or null.
                adInfo = pickAdInfo(bidResponse.getSeatBid());
                if (adInfo != null) {
                    // Passes animating as false so that a cached image returned at once is applied
                    // straight away rather than posted.
                    loadImage(adInfo.getImg_url(), false);

                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(true);
                        onAdStatusListener.onGetAd(true, adInfo);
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

    public void setOnAdStatusListener(OnAdStatusListener l) {
        this.onAdStatusListener = l;
    }

    /**
     * Each short overload ends in the seven-argument form, filling in an empty searchId, null
     * user, site and geo, test false and a null listener unless one is given.
     */
    public void getAdWithFrame(String adPositionId) {
        getAdWithFrame(adPositionId, false);
    }

    public void getAdWithFrame(String adPositionId, boolean test) {
        getAdWithFrame(adPositionId, test, null);
    }

    public void getAdWithFrame(String adPositionId, OnAdStatusListener l) {
        getAdWithFrame(adPositionId, "", null, null, null, false, l);
    }

    public void getAdWithFrame(String adPositionId, boolean test, OnAdStatusListener l) {
        getAdWithFrame(adPositionId, "", null, null, null, test, l);
    }

    public void getAdWithFrame(String adPositionId, LMUser user, OnAdStatusListener l) {
        getAdWithFrame(adPositionId, "", user, null, null, false, l);
    }

    /**
     * The listener is replaced by l even when l is null. Overloads without a listener therefore
     * drop one set earlier through setOnAdStatusListener, so call setOnAdStatusListener after this
     * method.
     */
    public void getAdWithFrame(String adPositionId, String searchId, LMUser user, LMSite site, LMGeo geo, boolean test, OnAdStatusListener l) {
        this.adPositionId = adPositionId;
        this.onAdStatusListener = l;

        JSONObject object = new JSONObject();
        try {
            object.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            // The empty string passed by the short overloads leaves the search id out of the
            // request.
            if (!TextUtils.isEmpty(searchId)) {
                object.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), searchId);
            }
            if (user != null) {
                object.putOpt(ApiPaths.AdField.USER.getValue(), user);
            }
            if (site != null) {
                object.putOpt(ApiPaths.AdField.SITE.getValue(), site);
            }
            if (geo != null) {
                object.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), geo);
            }
            // The test flag is sent as 1 or 0, not as a boolean.
            object.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);

            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);

            // The request keeps the application context rather than the view's, and its reply goes
            // to getAdListener.
            AdRequest req = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), object, getAdListener,
                    LinkedME.getLinkActiveInstance().getSystemObserver(), context.getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(req);

        } catch (JSONException e) {
            // If building the JSON fails, no request is sent and no listener callback fires.
            e.printStackTrace();
        }
    }

    /**
     * Shows an AdInfo supplied by the caller without any request and without firing onGetAd.
     */
    protected void showAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        loadImage(adInfo.getImg_url(), false);
    }

    /**
     * The first bid whose package is installed wins at once. If none is installed, the first bid
     * whose hasWebView equals "1" is used. For example, with A (not installed, webview "1") and B
     * (installed), B is returned. With A (not installed, webview "0") and B (not installed,
     * webview "1"), B is returned.
     */
    private AdInfo pickAdInfo(ArrayList<AdBid> bids) {
        if (bids == null || bids.size() < 1) {
            return null;
        }
        AdBid firstEnabled = null;

        for (AdBid bid : bids) {
            if (ADUtils.isAppInstalled(context, bid.getAdContent().getPkgName())) {
                return AdInfo.convertBid(bid);
            } else if (firstEnabled == null && TextUtils.equals(bid.getAdContent().getHasWebView(), "1")) {
                firstEnabled = bid;
            }
        }
        return AdInfo.convertBid(firstEnabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a late reply from setting an image on a view that has left the
        // window.
        if(imageRequest != null) {
            imageRequest.cancelRequest();
            imageRequest = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw after each drawable state change.
        invalidate();
    }

    /**
     * 从网络加载图片
     */
    void loadImage(String url, final boolean animating) {

        // These are 0 if the view has not been laid out yet, which is the case while it is still
        // GONE.
        int maxWidth = getWidth();
        int maxHeight = getHeight();
        ImageView.ScaleType scaleType = getScaleType();
        boolean wrapWidth = false;
        boolean wrapHeight = false;

        // A dimension set to WRAP_CONTENT is passed to the loader as 0 in place of the measured
        // size.
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // An empty or null URL cancels the pending request and shows the default image, or no
        // image if none is set.
        if(TextUtils.isEmpty(url)) { //url为空 取消请求
            if(imageRequest != null) {
                imageRequest.cancelRequest();
                imageRequest = null;
            }
            showDefaultImage();
            return;
        }

        // The same URL as the current request returns without starting a new fetch. A different
        // URL cancels the old request and shows the default image while the new one loads.
        if(imageRequest != null && imageRequest.getRequestUrl() != null) {
            if(imageRequest.getRequestUrl().equals(url)) {
                return;
            } else {
                imageRequest.cancelRequest();
                showDefaultImage();
            }
        }

        /** 获取图片 */
        final int finalMaxWidth = wrapWidth ? 0 : maxWidth;
        // For example, with a width of WRAP_CONTENT and a height of 200 px, the loader gets 0 and
        // 200.
        final int finalMaxHeight = wrapHeight ? 0 : maxHeight;

        // Stored so that later calls can dedupe and cancel against it.
        imageRequest = ImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(LMError error) {
                // With no error resource set, nothing changes on error and the view stays as it
                // was, GONE if it was never shown.
                if (errorImageResId != 0) {
                    setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // 立即返回时，通过post延后处理
                if (isImmediate && animating) {
                    // Posting pushes the work to a later pass of the UI thread. The re-call passes
                    // false for isImmediate, so it cannot post again.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (showAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Alpha is set to 0 before the view becomes visible so that the fade starts
                    // from fully transparent.
                    setAlpha(0.0f);
                }

                // The view is made visible even when the response holds no bitmap.
                setVisibility(View.VISIBLE);
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());

                } else if (defaultImageResId != 0) {
                    // If there is no bitmap and no default resource, the current image is left
                    // unchanged.
                    setImageResource(defaultImageResId);
                }

                // 开始fade动画
                if (showAnimation) {
                    fadeIn();
                }
            }
        }, finalMaxWidth, finalMaxHeight, scaleType);
    }

    private void showDefaultImage() {
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**透明度动画*/
    private void fadeIn() {
        // From API 14 on, the view's alpha property is animated. Older versions run an
        // AlphaAnimation, which does not change the alpha property itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(this).alpha(1f)
                    .setInterpolator(animationInterpolator)
                    .setDuration(animationDuration)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            // Sets the view visible again once the animation ends.
                            view.setVisibility(VISIBLE);
                        }
                    })
                    .start();

        } else {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(animationDuration);
            anim.setInterpolator(animationInterpolator);
            // Keeps the final fully opaque state after the animation ends, so the view does not
            // snap back.
            anim.setFillAfter(true);
            startAnimation(anim);
        }
    }
}
