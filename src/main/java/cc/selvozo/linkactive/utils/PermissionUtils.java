/*
 * Answers whether the app holds a permission, choosing the check by device API level and the app's
 * target SDK.
 */
package cc.selvozo.linkactive.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.referral.PrefHelper;

public class PermissionUtils {
    public static boolean checkPermission(Context context, String permission) {
        boolean result = true;
        try {
            // Below API 23 no runtime check is done, and the result stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                    result = ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
                } else {
                    // Apps targeting below M use PermissionChecker, which also counts app-ops the
                    // user turned off for such apps.
                    result = PermissionChecker.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
                }
            }
        } catch (Exception e) {
            // Any exception here, such as one from an older support library lacking these methods,
            // is logged and treated as granted.
            PrefHelper.Debug(LinkedME.TAG, "请将支持库版本升级到23及以后");
            result = true;
        }
        return result;
    }

    public static int getTargetSdkVersion(Context context) {
        // This stays -1 when the package lookup fails, which sends checkPermission to the
        // PermissionChecker branch.
        int targetSdkVersion = -1;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }
}
