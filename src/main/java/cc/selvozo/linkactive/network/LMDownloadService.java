/*
 * Downloads an ad's APK as a started service. onStartCommand checks the AdInfo extra and queues
 * the work on a single thread, so downloads run one at a time in arrival order. download saves the
 * file. onDownloaded reports the event, stores the app's info in PrefHelper and starts the
 * installer intent. Each task then stops the service for its own start id.
 */
package cc.selvozo.linkactive.network;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.ApiPaths;
import cc.selvozo.linkactive.utils.IoUtils;
import cc.selvozo.linkactive.utils.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an ad's APK into the app's external files, reports it, remembers it for
 * LMInstalledReceiver and hands it to the package installer.
 */
public class LMDownloadService extends Service {
    public static final String EXTRA_AD_INFO = "lm_download_ad_info";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Used for both the connect and read timeouts, so a stalled server fails after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, a missing extra or an empty download URL stops this start at once without
        // queuing work.
        final AdInfo adInfo = intent == null ? null : (AdInfo) intent.getParcelableExtra(EXTRA_AD_INFO);
        if (adInfo == null || TextUtils.isEmpty(adInfo.getDownload_url())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File apk = download(adInfo.getDownload_url());
                if (apk != null) {
                    onDownloaded(adInfo, apk);
                }
                // stopSelf with the start id stops the service only if no later start has arrived,
                // so queued downloads keep it alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private File download(String url) {
        // The name comes from the URL's MD5, so downloading the same URL again writes over the
        // same file.
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Md5Utils.md5(url) + ".apk");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 returns null, so onDownloaded is skipped and nothing is
            // reported.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                PrefHelper.Debug(LinkedME.TAG, "下载失败：" + connection.getResponseCode());
                return null;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(apk);
            IoUtils.copyStream(in, out);
            return apk;
        } catch (IOException e) {
            PrefHelper.Debug(LinkedME.TAG, "下载失败：" + e.getMessage());
            return null;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onDownloaded(AdInfo adInfo, File apk) {
        ADUtils.reportAdEvent(this, adInfo, AdConstants.AD_CODE_16);
        ArrayMap<String, String> info = new ArrayMap<>();
        info.put(ApiPaths.AdField.PKG_NAME.getValue(), adInfo.getPkg_name());
        // When the ad has no track or no installed URLs, an empty string is stored; otherwise the
        // URLs are joined with commas.
        info.put(ApiPaths.AdField.INSTALLED_URLS.getValue(), adInfo.getTrack() == null
                || adInfo.getTrack().getInstalledUrls() == null ? "" : TextUtils.join(",", adInfo.getTrack().getInstalledUrls()));
        info.put(ApiPaths.AdField.ADID.getValue(), adInfo.getAdid());
        info.put(ApiPaths.AdField.CID.getValue(), adInfo.getCid());
        // PrefHelper appends this entry to its stored list, so the same app downloaded twice gets
        // two entries.
        PrefHelper.getInstance(this).addDownloadAppInfo(info);

        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".lmfileprovider", apk) : Uri.fromFile(apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, APK_MIME_TYPE);
        // NEW_TASK is needed to start an activity from a Service context. The read grant lets the
        // installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }
}
