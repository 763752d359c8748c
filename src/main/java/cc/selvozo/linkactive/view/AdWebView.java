/*
 * Shows a batch of ads inside a WebView. The full constructor stores the ad parameters, sets up
 * caching, storage and JavaScript, attaches a JavaScript bridge named "LinkedME" and a page
 * client, then loads a page chosen by ad type and starts hidden. getLoadUrl turns every AdInfo
 * into JSON and appends it, together with the position, close flag, refresh value and the halved
 * size of the first ad, as query parameters. The view destroys itself when detached from its
 * window, so an instance cannot be reattached and reused.
 */
package cc.selvozo.linkactive.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.network.http.NetworkRequester;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告内容展示
 */
public class AdWebView extends WebView {
    private Context context;
    private int refresh;
    private String adType;
    private String adPositionId;
    private boolean showClose;
    private ArrayList<AdInfo> adInfoList;

    /**
     * This constructor leaves every ad field null, so getLoadUrl must not be called on an instance
     * made this way.
     */
    public AdWebView(Context context) {
        super(context);
    }

    /**
     * 广告WebView初始化，创建之后即刻开始加载广告内容
     *
     * @param context          上下文，需为 Activity
     * @param adType           广告类型
     * @param adPositionId     广告位置 ID
     * @param showClose        是否显示关闭按钮
     * @param refresh          广告刷新参数
     * @param adInfoArrayList  广告信息列表
     * @param onAdStatusListener 广告状态监听对象
     */
    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context, String adType, String adPositionId, boolean showClose, int refresh, ArrayList<AdInfo> adInfoArrayList, OnAdStatusListener onAdStatusListener) {
        // The WebView is built on the application context, but the original context is kept in the
        // field and later cast to Activity for the client, so callers must pass an Activity.
        this(context.getApplicationContext());
        this.context = context;
        this.adType = adType;
        this.adPositionId = adPositionId;
        this.showClose = showClose;
        this.refresh = refresh;
        this.adInfoList = adInfoArrayList;
        // With no ads, the fields are stored but nothing is configured or loaded, the view keeps
        // its default visibility, and getAdInfo returns null.
        if (adInfoArrayList == null || adInfoArrayList.size() < 1) {
            return;
        }
        WebSettings webSettings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Cache and database storage both live under one directory inside the app cache dir, which
        // is created on first use.
        File dir = new File(getContext().getApplicationContext().getCacheDir(), "lmadcache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String cachePath = dir.getAbsolutePath();
        PrefHelper.DebugInner("广告缓存路径为：" + cachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(cachePath);
        webSettings.setAppCacheMaxSize(8388608);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSaveFormData(false);
        File databaseDir = new File(dir, "lmaddatabase");
        if (!databaseDir.exists()) {
            databaseDir.mkdirs();
        }
        String databasePath = databaseDir.getAbsolutePath();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(databasePath);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(databasePath);
        // Page scripts reach the bridge under the name LinkedME, and the bridge gets the same ad
        // list and listener that the client uses.
        addJavascriptInterface(new AdJsBridge(context, this, adInfoArrayList, onAdStatusListener), "LinkedME");
        setWebViewClient(new AdWebViewClient((Activity) context, onAdStatusListener));
        // Consuming ACTION_MOVE stops the page from scrolling or panning when dragged, while down
        // and up events still pass through, so taps still reach the page.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Returning true consumes the long click, so the WebView's own long-press handling never
        // runs.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Loading starts before the view is shown, and the view stays GONE until other code
        // changes its visibility.
        loadUrl(getLoadUrl());
        setVisibility(GONE);
    }

    /**
     * 返回第一条广告信息，列表为空时返回 null
     */
    public AdInfo getAdInfo() {
        if (adInfoList == null || adInfoList.size() <= 0) {
            return null;
        }
        return adInfoList.get(0);
    }

    /**
     * 获取广告的类型
     */
    public String getAdType() {
        return this.adType;
    }

    /**
     * 构建广告页面的加载地址
     *
     * @return 地址
     */
    public String getLoadUrl() {
        String url = null;
        if (AdConstants.BANNER_POSITION.equals(adType)) {
            url = "https://static.adsdk.example/adwebview/adweb-view.html?";
        } else if (AdConstants.FLOATING_POSITION.equals(adType)) {
            url = "https://static.adsdk.example/adwebview/adweb-view-inset.html?";
        } else if (AdConstants.SPLASH_POSITION.equals(adType)) {
            url = "https://static.adsdk.example/adwebview/adweb-view-open.html?";
        }
        JSONArray jsonAdInfos = new JSONArray();
        // Each ad becomes an object with adid, cid and an ad_content holding the image list,
        // title, sub_title and content. A JSON error leaves that entry partly filled but it is
        // still added, so the array order always matches adInfoList.
        for (int i = 0; i < adInfoList.size(); i++) {
            JSONObject jsonAdInfo = new JSONObject();
            try {
                jsonAdInfo.put("adid", adInfoList.get(i).getAdid());
                jsonAdInfo.put("cid", adInfoList.get(i).getCid());
                JSONObject jsonAdContent = new JSONObject();
                JSONArray jsonImgs = new JSONArray();
                for (int j = 0; j < adInfoList.get(i).getImgs().size(); j++) {
                    jsonImgs.put(adInfoList.get(i).getImgs().get(j));
                }
                jsonAdContent.put("img", jsonImgs);
                jsonAdContent.put("title", adInfoList.get(i).getTitle());
                jsonAdContent.put("sub_title", adInfoList.get(i).getSub_title());
                jsonAdContent.put("content", adInfoList.get(i).getContent());
                jsonAdInfo.put("ad_content", jsonAdContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonAdInfos.put(jsonAdInfo);
        }

        StringBuilder urlBuilder = new StringBuilder(url);
        try {
            // Width and height come from the first ad only and are halved by integer division, so
            // a 640x101 ad sends adw=320&adh=50. ad_data is URL-encoded so the JSON travels as a
            // single query value. The timestamp in random makes every URL unique, so a cached copy
            // of the page is not reused.
            urlBuilder
                    .append("linkedme_key=").append(PrefHelper.getInstance(context).getLinkedMeKey()).append("&")
                    .append("ad_position_id=").append(adPositionId).append("&")
                    .append("show_close=").append(showClose ? 1 : 0).append("&")
                    .append("refresh=").append(refresh).append("&")
                    .append("adw=").append(adInfoList.get(0).getWidth() / 2).append("&")
                    .append("adh=").append(adInfoList.get(0).getHeight() / 2).append("&")
                    .append("ad_data=").append(URLEncoder.encode(jsonAdInfos.toString(), "utf-8")).append("&")
                    .append("version=").append(NetworkRequester.SDK_VERSION).append("&")
                    .append("random=").append(new Date().getTime());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return urlBuilder.toString();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroying on detach frees the WebView's resources, so removing this view from its
        // parent ends it for good.
        destroy();
    }

}
