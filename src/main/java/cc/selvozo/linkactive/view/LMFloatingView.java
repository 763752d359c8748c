/*
 * A RelativeLayout that holds an ad image and a 16dp close button pinned near the image's
 * top-right corner. getAdWithFrame stores the position id and listener, builds a JSON body and
 * runs an ad request whose reply goes to lmGetAdListener. That listener picks one bid with
 * getOptimalAdInfo, starts the image load, reports onGetAd and reapplies the close-button
 * preference. Image clicks are passed on to the app's listener and can hide the view; the close
 * button reports onClose and hides it. The fields optimalAdInfo, ready, enableCloseAd and
 * onAdStatusListener are shared between the request callbacks and the public setters.
 */
package cc.selvozo.linkactive.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Dimension;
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
import cc.selvozo.linkactive.utils.AndroidUtils;
import cc.selvozo.linkactive.utils.ApiPaths;

import org.json.JSONException;
import org.json.JSONObject;

public class LMFloatingView extends RelativeLayout {
    private Context mContext;
    private LMImageView lmImageView;
    private CloseView closeView;
    private OnAdStatusListener onAdStatusListener;
    private AdInfo optimalAdInfo;
    private String adPositionId;
    private boolean ready;
    private boolean goneAfterClick = true;
    private boolean enableCloseAd = true;
    /**
     * On any failure both onGetAd overloads receive false and the close button is hidden; the
     * app's enableCloseAd choice is kept for the next load.
     */
    private GetAdListener lmGetAdListener = new GetAdListener() {
        @Override
        public void onResponse(BidResponse bidResponse, LMError error) {
            if (error == null) {
                optimalAdInfo = getOptimalAdInfo(bidResponse);
                if (optimalAdInfo != null) {
                    ImageLoader.getInstance().get(optimalAdInfo.getImg_url(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // The image is shown only once its bitmap is loaded, and only then
                            // does ready become true.
                            if (response.getBitmap() != null) {
                                ready = true;
                                lmImageView.showAdInfo(optimalAdInfo);
                            }
                        }

                        // An image failure is ignored, so ready stays false and no further
                        // callback fires.
                        @Override
                        public void onErrorResponse(LMError error) {
                        }
                    });
                    // This fires right after the image load starts, so the listener can hear true
                    // before the bitmap arrives and before isReady returns true.
                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(true);
                        onAdStatusListener.onGetAd(true, optimalAdInfo);
                    }
                    // Reapplies the stored preference.
                    enableCloseAd(enableCloseAd);
                } else {
                    if (onAdStatusListener != null) {
                        onAdStatusListener.onGetAd(false);
                        onAdStatusListener.onGetAd(false, null);
                    }
                    closeView.setVisibility(GONE);
                }
            } else {
                if (onAdStatusListener != null) {
                    onAdStatusListener.onGetAd(false);
                    onAdStatusListener.onGetAd(false, null);
                }
                closeView.setVisibility(GONE);
            }
        }
    };

    /**
     * Once true it stays true, since no code sets it back to false.
     */
    public boolean isReady() {
        return ready;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public AdInfo getOptimalAdInfo() {
        return optimalAdInfo;
    }

    public void enableCloseAd(boolean enable) {
        // Without a close view the preference is not recorded either.
        if (closeView == null) {
            return;
        }
        enableCloseAd = enable;
        if (enable) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(GONE);
        }
    }

    public void shouldGoneAfterClick(boolean goneAfterClick) {
        this.goneAfterClick = goneAfterClick;
    }

    public void setCloseButtonRadius(@Dimension int radiusDp) {
        ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
        // The radius is doubled to a diameter, so radiusDp 10 gives a 20dp by 20dp button.
        layoutParams.width = AndroidUtils.dpToPx(mContext, radiusDp * 2);
        layoutParams.height = AndroidUtils.dpToPx(mContext, radiusDp * 2);
        closeView.setLayoutParams(layoutParams);
    }

    /**
     * The CENTER_IN_PARENT rule from initView stays in the params, so the image fills the frame
     * and remains centred.
     */
    public void setImageMatchParent() {
        ViewGroup.LayoutParams layoutParams = lmImageView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lmImageView.setLayoutParams(layoutParams);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            throw new NullPointerException();
        }

        // The scale type is set only when it differs from the current one.
        if (lmImageView.getScaleType() != scaleType) {
            lmImageView.setScaleType(scaleType);
        }
    }

    public LMImageView getLmImageView() {
        return lmImageView;
    }

    public void addFloatingViewRule(int rule) {
        ViewGroup.LayoutParams layoutParams = lmImageView.getLayoutParams();
        ((RelativeLayout.LayoutParams) layoutParams).addRule(rule);
        lmImageView.setLayoutParams(layoutParams);
    }

    public LMFloatingView(Context context) {
        this(context, null, 0);
    }

    public LMFloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so every instance builds its children in initView.
     */
    public LMFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(context);
    }

    public void setOnAdStatusListener(OnAdStatusListener onAdStatusListener) {
        // Every getAdWithFrame overload replaces this listener with its own argument, and the
        // shorter overloads pass null.
        this.onAdStatusListener = onAdStatusListener;
    }

    private void initView(Context context) {
        lmImageView = new LMImageView(context);
        lmImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        lmImageView.setOnAdStatusListener(new OnAdStatusListener() {
            @Override
            public void onClick(AdInfo adInfo) {
                if (onAdStatusListener != null) {
                    onAdStatusListener.onClick(adInfo);
                }

                // goneAfterClick defaults to true, so the whole view hides after the click has
                // been reported.
                if (goneAfterClick) {
                    setVisibility(GONE);
                }
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The image needs an id because the close button's ALIGN_TOP and ALIGN_RIGHT rules refer
        // to it. generateViewId exists only from API 17, so older devices use the utility's
        // sequence.
        int viewId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewId = View.generateViewId();
        } else {
            viewId = AndroidUtils.nextSequenceId();
        }
        lmImageView.setId(viewId);
        addView(lmImageView, layoutParams);
        closeView = new CloseView(context);
        int closeViewWidth = AndroidUtils.dpToPx(context, 16.0F);
        int closeViewHeight = AndroidUtils.dpToPx(context, 16.0F);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(closeViewWidth, closeViewHeight);
        lp.addRule(RelativeLayout.ALIGN_TOP, viewId);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
        // The 4dp top and right margins pull the button inside the image's top-right corner.
        lp.setMargins(0, AndroidUtils.dpToPx(context, 4.0F), AndroidUtils.dpToPx(context, 4.0F), 0);

        // The button stays hidden until a load or bindingAdInfo applies the enableCloseAd
        // preference.
        closeView.setVisibility(View.GONE);
        addView(closeView, lp);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    public void getAdWithFrame(String adPositionId) {
        // The short overloads fill in an empty search id, no user, site or geo, test off and a
        // null listener.
        getAdWithFrame(adPositionId, false);
    }

    public void getAdWithFrame(String adPositionId, boolean test) {
        getAdWithFrame(adPositionId, test, null);
    }

    public void getAdWithFrame(String adPositionId, OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", null, null, null, false, onAdStatusListener);
    }

    public void getAdWithFrame(String adPositionId, boolean test, OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", null, null, null, test, onAdStatusListener);
    }

    public void getAdWithFrame(String adPositionId, LMUser lmUser, OnAdStatusListener onAdStatusListener) {
        getAdWithFrame(adPositionId, "", lmUser, null, null, false, onAdStatusListener);
    }

    public void getAdWithFrame(String adPositionId, String searchId, LMUser lmUser, LMSite lmSite, LMGeo lmGeo, boolean test, OnAdStatusListener onAdStatusListener) {
        this.adPositionId = adPositionId;
        this.onAdStatusListener = onAdStatusListener;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(), adPositionId);
            // A null or empty search id is left out of the body.
            if (!TextUtils.isEmpty(searchId)) {
                jsonObject.putOpt(ApiPaths.AdField.SEARCH_ID.getValue(), searchId);
            }
            // Null user, site and geo objects are left out. putOpt also skips null values, so a
            // null adPositionId is silently omitted.
            if (lmUser != null) {
                jsonObject.putOpt(ApiPaths.AdField.USER.getValue(), lmUser);
            }
            if (lmSite != null) {
                jsonObject.putOpt(ApiPaths.AdField.SITE.getValue(), lmSite);
            }
            if (lmGeo != null) {
                jsonObject.putOpt(ApiPaths.DeviceParam.LKME_GEO.getValue(), lmGeo);
            }
            // The test flag is sent as the number 1 or 0.
            jsonObject.putOpt(ApiPaths.DeviceParam.LKME_TEST.getValue(), test ? 1 : 0);

            PrefHelper.Debug(LinkedME.TAG, "开启请求广告数据，adPositionId: " + adPositionId);

            // The reply goes to lmGetAdListener, which is shared by every call on this view.
            AdRequest adRequest = new AdRequest(ApiPaths.AdApiEndpoint.AdGetAd.getValue(), jsonObject, lmGetAdListener, LinkedME.getLinkActiveInstance().getSystemObserver(), mContext.getApplicationContext());
            LinkedME.getLinkActiveInstance().executeRequest(adRequest);
        } catch (JSONException e) {
            // If building the body fails, no request is sent and the listener gets no onGetAd
            // call.
            e.printStackTrace();
        }
    }

    /**
     * Bids are scanned in order. A bid with the install check off, or one whose package is
     * installed, is taken at once and ends the scan. The first bid with hasWebView "1" is only
     * kept as a fallback, so a later match still replaces it. For bids A (check on, not installed,
     * webview "1") then B (check off), the result is B; with A alone it is A. Null means no bid
     * qualified, which the listener treats as a failed load.
     */
    private AdInfo getOptimalAdInfo(BidResponse bid) {
        AdBid prior = null;
        for (AdBid adBid : bid.getSeatBid()) {
            //如果开关关闭，则不进行应用是否安装判断
            if (!adBid.isCheckInstallEnabled()) {
                prior = adBid;
                break;
            } else if (ADUtils.isAppInstalled(LinkedME.getLinkActiveInstance().getApplicationContext(), adBid.getAdContent().getPkgName())) {
                prior = adBid;
                break;
            } else if (prior == null && TextUtils.equals(adBid.getAdContent().getHasWebView(), "1")) {
                prior = adBid;
            }
        }

        if (prior == null) return null;

        AdInfo adInfo = AdInfo.convertBid(prior);
        // The tracking data comes from the response as a whole and is copied onto the chosen ad.
        adInfo.setTrack(bid.getTrack());
        return adInfo;
    }

    private void closeAd() {
        // The listener hears onClose before the view hides, and the stored enableCloseAd
        // preference is left as it is.
        if (onAdStatusListener != null) {
            onAdStatusListener.onClose();
        }
        setVisibility(View.GONE);
    }

    /**
     * Shows the given ad without loading its image through ImageLoader, so ready stays false. The
     * close button follows the stored preference, as after a load.
     */
    protected void bindingAdInfo(AdInfo adInfo) {
        lmImageView.showAdInfo(adInfo);
        enableCloseAd(enableCloseAd);
    }
}
