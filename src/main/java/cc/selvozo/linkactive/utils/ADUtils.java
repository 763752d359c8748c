package cc.selvozo.linkactive.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.TrackUrls;
import cc.selvozo.linkactive.network.LMDownloadService;
import cc.selvozo.linkactive.network.http.NetworkRequester;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad events, click actions and install checks shared by every ad form.
 */
public class ADUtils {
    public static final String OPEN_APP_CONFIRM_MESSAGE = "您确定打开该应用吗？";
    public static final String VISIBLE_WIDTH = "visible_width";
    public static final String VISIBLE_HEIGHT = "visible_height";

    /**
     * One thread, so that an ad's reports reach the server in the order they were made.
     */
    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    /**
     * Reports an event of the ad: each track URL of the code is requested, and the event is posted
     * to record_status. The codes "11".."18" are imp, deeplink, active, h5, download, downloaded,
     * installed and openstore.
     */
    public static void reportAdEvent(Context context, AdInfo adInfo, String adCode) {
        report(context, adInfo, adCode, new JSONObject());
    }

    /**
     * Reports the exposure ("11") of the ad, with the view's size and the size of its visible part.
     */
    public static void reportExposure(Context context, AdInfo adInfo, int width, int height, int visibleWidth,
                                      int visibleHeight) {
        JSONObject params = new JSONObject();
        try {
            params.put(ApiPaths.AdField.WIDTH.getValue(), width);
            params.put(ApiPaths.AdField.HEIGHT.getValue(), height);
            params.put(VISIBLE_WIDTH, visibleWidth);
            params.put(VISIBLE_HEIGHT, visibleHeight);
        } catch (JSONException e) {
            PrefHelper.DebugInner(e.getMessage());
        }
        report(context, adInfo, AdConstants.AD_CODE_11, params);
    }

    private static void report(Context context, final AdInfo adInfo, final String adCode, final JSONObject params) {
        if (adInfo == null) {
            PrefHelper.DebugInner("无广告信息，不上报事件" + adCode);
            return;
        }
        final Context appContext = context.getApplicationContext();
        reportExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkRequester requester = new NetworkRequester(appContext);
                ArrayList<String> urls = getTrackUrls(adInfo.getTrack(), adCode);
                if (urls != null) {
                    for (String url : urls) {
                        if (!TextUtils.isEmpty(url)) {
                            requester.get(url, null, adCode, 0);
                        }
                    }
                }
                try {
                    params.put(ApiPaths.AdField.AD_CODE.getValue(), adCode);
                    params.put(ApiPaths.AdField.ADID.getValue(), adInfo.getAdid());
                    params.put(ApiPaths.AdField.CID.getValue(), adInfo.getCid());
                } catch (JSONException e) {
                    PrefHelper.DebugInner(e.getMessage());
                }
                String url = PrefHelper.getInstance(appContext).getApiBaseUrl() + ApiPaths.sdkPath
                        + ApiPaths.AdApiEndpoint.AdRecordStatus.getValue();
                int status = requester.post(params, url, ApiPaths.AdApiEndpoint.AdRecordStatus.getValue(), 0)
                        .getStatusCode();
                PrefHelper.DebugInner(adInfo.getAdid() + "+事件" + adCode + "上报结果：" + status);
            }
        });
    }

    /**
     * The track list of the code, in the order of ApiPaths.AdField's IMP_URLS … OPENSTORE_URLS.
     */
    private static ArrayList<String> getTrackUrls(TrackUrls track, String adCode) {
        if (track == null) {
            return null;
        }
        switch (adCode) {
            case AdConstants.AD_CODE_11:
                return track.getImpUrls();
            case AdConstants.AD_CODE_12:
                return track.getDeeplinkUrls();
            case AdConstants.AD_CODE_13:
                return track.getActiveUrls();
            case AdConstants.AD_CODE_14:
                return track.getH5Urls();
            case AdConstants.AD_CODE_15:
                return track.getDownloadUrls();
            case AdConstants.AD_CODE_16:
                return track.getDownloadedUrls();
            case AdConstants.AD_CODE_17:
                return track.getInstalledUrls();
            case AdConstants.AD_CODE_18:
                return track.getOpenstoreUrls();
            default:
                return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Type-2 ads are shown in a web view, so the device must have one.
     */
    public static boolean canShowTypeTwoAd() {
        return LinkedME.getLinkActiveInstance().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    /**
     * The app's switch for type-2 ads, off until it turns it on.
     */
    public static boolean isTypeTwoAdEnabled() {
        return PrefHelper.getInstance(LinkedME.getLinkActiveInstance().getApplicationContext()).isTypeTwoAdEnabled();
    }

    /**
     * Does what the ad asks for and reports it: its deeplink, its H5 page, its app or the app's
     * download.
     */
    public static void clickAd(final Context context, final AdInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        if (!TextUtils.isEmpty(adInfo.getDeeplink())) {
            Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getDeeplink()));
            if (AndroidUtils.canResolveIntent(context, deeplink)) {
                openAndReport(context, adInfo, deeplink, AdConstants.AD_CODE_12);
                return;
            }
        }
        if (!TextUtils.isEmpty(adInfo.getH5_url()) && TextUtils.equals(adInfo.getHas_web_view(), "1")) {
            openAndReport(context, adInfo, viewIntent(adInfo.getH5_url()), AdConstants.AD_CODE_14);
            return;
        }
        if (!TextUtils.isEmpty(adInfo.getDownload_url())) {
            final Intent launch = isAppInstalled(context, adInfo.getPkg_name())
                    ? context.getPackageManager().getLaunchIntentForPackage(adInfo.getPkg_name()) : null;
            if (launch != null) {
                confirm(context, TextUtils.equals(adInfo.getApk_exist_open(), "1"), OPEN_APP_CONFIRM_MESSAGE, new Runnable() {
                    @Override
                    public void run() {
                        openAndReport(context, adInfo, launch, AdConstants.AD_CODE_13);
                    }
                });
            } else if (TextUtils.equals(adInfo.getDownload_way(), String.valueOf(AdConstants.DOWNLOAD_WAY_MARKET))) {
                openAndReport(context, adInfo, viewIntent("market://details?id=" + adInfo.getPkg_name()),
                        AdConstants.AD_CODE_18);
            } else if (TextUtils.equals(adInfo.getDownload_way(), String.valueOf(AdConstants.DOWNLOAD_WAY_DIRECT))) {
                confirm(context, TextUtils.equals(adInfo.getAlert_download_apk(), "1"), adInfo.getAlert_download_info(),
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent download = new Intent(context, LMDownloadService.class);
                                download.putExtra(LMDownloadService.EXTRA_AD_INFO, adInfo);
                                context.startService(download);
                                reportAdEvent(context, adInfo, AdConstants.AD_CODE_15);
                            }
                        });
            } else {
                openAndReport(context, adInfo, viewIntent(adInfo.getDownload_url()), AdConstants.AD_CODE_15);
            }
            return;
        }
        if (!TextUtils.isEmpty(adInfo.getH5_url())) {
            openAndReport(context, adInfo, viewIntent(adInfo.getH5_url()), AdConstants.AD_CODE_14);
        }
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static void openAndReport(Context context, AdInfo adInfo, Intent intent, String adCode) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PrefHelper.Debug(LinkedME.TAG, "无法打开：" + intent.getData());
            return;
        }
        reportAdEvent(context, adInfo, adCode);
    }

    /**
     * Asks first when asked to and the context is an Activity; otherwise the action goes ahead.
     */
    private static void confirm(Context context, boolean ask, String message, final Runnable action) {
        if (!ask || !(context instanceof Activity)) {
            action.run();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
