package cc.selvozo.linkactive.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidUtils {

    /** Largest id handed out; above it aapt-generated ids (0x7f......) begin. */
    private static final int MAX_SEQUENCE_ID = 0x00FFFFFF;

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private AndroidUtils() {
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * True when at least one activity can handle the intent. Any failure counts as false.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            return list != null && !list.isEmpty();
        } catch (Exception e) {
            PrefHelper.Debug(LinkedME.TAG, "canResolveIntent: " + e.getMessage());
            return false;
        }
    }

    /**
     * True when the app's own manifest declares a service with this fully qualified class name.
     */
    public static boolean hasService(Context context, String className) {
        if (className == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info == null || info.services == null) {
                return false;
            }
            for (ServiceInfo service : info.services) {
                if (className.equals(service.name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            PrefHelper.Debug(LinkedME.TAG, "hasService: " + e.getMessage());
        }
        return false;
    }

    /**
     * A view id that does not clash with aapt-generated ids, for use below API 17 where
     * View.generateViewId is missing. Counts up from 1 and wraps back to 1 past 0x00FFFFFF.
     */
    public static int nextSequenceId() {
        for (;;) {
            final int result = sNextId.get();
            int newValue = result + 1;
            if (newValue > MAX_SEQUENCE_ID) {
                newValue = 1;
            }
            if (sNextId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
