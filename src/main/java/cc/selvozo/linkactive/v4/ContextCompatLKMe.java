package cc.selvozo.linkactive.v4;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** Runtime permission check, handed on to the support library's ContextCompat. */
public final class ContextCompatLKMe {

    private ContextCompatLKMe() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
