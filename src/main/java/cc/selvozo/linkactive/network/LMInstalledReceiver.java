/*
 * Receives package-added broadcasts, takes the installed package name, and searches the download
 * records that PrefHelper stored for a record with that package name. On the first match, it
 * builds an AdInfo holding only that record's installed tracking URLs, ad id and cid, and reports
 * it through ADUtils.reportAdEvent with AD_CODE_17. Broadcasts with any other action are ignored.
 */
package cc.selvozo.linkactive.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;

import cc.selvozo.linkactive.data.AdConstants;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.TrackUrls;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.ApiPaths;

import java.util.ArrayList;

/**
 * 安装完成接收
 */
public class LMInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {  //接收安装广播
            String packageName = intent.getDataString();
            // The data string has the form "package:<name>", and the prefix "package:" is 8
            // characters long, so "package:com.example.app" becomes "com.example.app".
            packageName = packageName.substring(8);
            PrefHelper.DebugInner("---------------" + packageName);
            ArrayList<ArrayMap<String, String>> downloadAppInfo = PrefHelper.getInstance(context.getApplicationContext()).getDownloadAppInfo();
            if (downloadAppInfo != null) {
                for (int i = 0; i < downloadAppInfo.size(); i++) {
                    if (downloadAppInfo.get(i).get(ApiPaths.AdField.PKG_NAME.getValue()).equals(packageName)) {
                        // 找到了
                        String urls = downloadAppInfo.get(i).get(ApiPaths.AdField.INSTALLED_URLS.getValue());
                        AdInfo adInfo = new AdInfo();
                        TrackUrls trackUrls = new TrackUrls();
                        ArrayList<String> installedUrls = new ArrayList<>();
                        String[] split = urls.split(",");
                        for (int j = 0; j < split.length; j++) {
                            installedUrls.add(split[j]);
                        }
                        trackUrls.setInstalledUrls(installedUrls);
                        adInfo.setTrack(trackUrls);
                        adInfo.setAdid(downloadAppInfo.get(i).get(ApiPaths.AdField.ADID.getValue()));
                        adInfo.setCid(downloadAppInfo.get(i).get(ApiPaths.AdField.CID.getValue()));
                        ADUtils.reportAdEvent(context, adInfo, AdConstants.AD_CODE_17);
                        // Stops at the first matching record, so a package recorded twice is
                        // reported only once.
                        return;
                    }
                }
            }
        }

    }
}
