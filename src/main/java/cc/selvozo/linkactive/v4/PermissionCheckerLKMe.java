package cc.selvozo.linkactive.v4;

import android.content.Context;
import android.support.v4.content.PermissionChecker;

/** Permission check that also honours app ops, handed on to the support library's PermissionChecker. */
public final class PermissionCheckerLKMe {

    private PermissionCheckerLKMe() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission);
    }
}
