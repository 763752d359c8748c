/*
 * Loads ad images behind one shared instance. A memory cache answers at once during get. On a
 * miss, one of four worker threads fetches the URL through NetworkRequester, decodes it with
 * power-of-two subsampling and caches it. The main thread then delivers the bitmap unless the
 * returned ImageContainer was cancelled. The shared LinkedME instance must exist before the first
 * cache miss.
 */
package cc.selvozo.linkactive.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.network.http.NetworkRequester;
import cc.selvozo.linkactive.network.http.ServerResponse;
import cc.selvozo.linkactive.referral.LMError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads ad images: from a memory cache at once, else fetched and decoded off the main thread and
 * delivered on the main thread.
 */
public class ImageLoader {
    /**
     * The image could not be fetched or decoded.
     */
    public static final int ERR_IMAGE_LOAD = -1114;
    private static final String IMAGE_TYPE_PARAM = "lm_type=image";

    private static ImageLoader instance;

    /**
     * The limit is 8 MiB of pixel data, because sizeOf counts each bitmap's byte count rather than
     * the number of entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * At most four images download at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public interface ImageListener {
        /**
         * @param isImmediate true when the image came from the cache during the get call
         */
        void onResponse(ImageContainer response, boolean isImmediate);

        void onErrorResponse(LMError error);
    }

    /**
     * One image request; its bitmap is set once loaded.
     */
    public class ImageContainer {
        private final String requestUrl;
        /**
         * Volatile, because the main thread writes these fields and other threads may read them.
         */
        private volatile Bitmap bitmap;
        private volatile boolean cancelled;

        ImageContainer(String requestUrl, Bitmap bitmap) {
            this.requestUrl = requestUrl;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        /**
         * The listener is not called for this request any more.
         */
        public void cancelRequest() {
            cancelled = true;
        }
    }

    public ImageContainer get(String url, ImageListener listener) {
        return get(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * @param maxWidth  the largest width to decode to, 0 for the image's own
     * @param maxHeight the largest height to decode to, 0 for the image's own
     */
    public ImageContainer get(final String url, final ImageListener listener, final int maxWidth, final int maxHeight,
                              ImageView.ScaleType scaleType) {
        // The key includes the decode size and scale type, so one URL decoded at two sizes is
        // cached twice. Example: 200, 100 and a URL give "200#100#" + ordinal + URL.
        final String cacheKey = maxWidth + "#" + maxHeight + "#" + scaleType.ordinal() + url;
        Bitmap cached = cache.get(cacheKey);
        // A hit calls the listener before get returns, with isImmediate true.
        if (cached != null) {
            ImageContainer container = new ImageContainer(url, cached);
            listener.onResponse(container, true);
            return container;
        }
        final ImageContainer container = new ImageContainer(url, null);
        // The empty check comes after the cache lookup. It reports the error synchronously and
        // returns a container whose bitmap stays null.
        if (TextUtils.isEmpty(url)) {
            listener.onErrorResponse(new LMError("图片地址为空", ERR_IMAGE_LOAD));
            return container;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Example: "a.png" becomes "a.png?lm_type=image", and "a.png?x=1" becomes
                // "a.png?x=1&lm_type=image". The cache key keeps the URL without this parameter.
                String imageUrl = url + (url.contains("?") ? "&" : "?") + IMAGE_TYPE_PARAM;
                ServerResponse response = new NetworkRequester(LinkedME.getLinkActiveInstance().getApplicationContext())
                        .get(imageUrl, null, imageUrl, 0);
                final Bitmap bitmap = response.getStatusCode() == 200 && response.getBytes() != null
                        ? decode(response.getBytes(), maxWidth, maxHeight) : null;
                final int statusCode = response.getStatusCode();
                if (bitmap != null) {
                    // The cache is filled even when the request was cancelled, so a later get for
                    // the same key hits.
                    cache.put(cacheKey, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked on the main thread just before delivery.
                        // cancelRequest, if called on the main thread, therefore always prevents a
                        // callback that has not yet run.
                        if (container.cancelled) {
                            return;
                        }
                        if (bitmap == null) {
                            listener.onErrorResponse(new LMError("图片加载失败：" + statusCode, ERR_IMAGE_LOAD));
                        } else {
                            container.bitmap = bitmap;
                            listener.onResponse(container, false);
                        }
                    }
                });
            }
        });
        return container;
    }

    /**
     * Decodes at the largest power-of-two reduction that still fills the max size.
     */
    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the width and height, without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // Example: a 1000x800 image with a maximum of 200x100 doubles the sample size to 2
        // (500x400) and then 4 (250x200). It stops because 125 < 200, so the image decodes at
        // 250x200. When both maximums are 0 the loop never runs and the sample size stays 1.
        while ((maxWidth > 0 || maxHeight > 0)
                && (maxWidth <= 0 || options.outWidth / (sampleSize * 2) >= maxWidth)
                && (maxHeight <= 0 || options.outHeight / (sampleSize * 2) >= maxHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
