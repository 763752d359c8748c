/*
 * Callback interface with one method that is handed a Bitmap.
 */
package cc.selvozo.linkactive.callback;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapLoaded(Bitmap bitmap);
}
