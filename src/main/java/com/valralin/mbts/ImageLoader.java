/*
 * A single loader per process. loadImage first checks the LruCache on the caller's thread. On a
 * miss it decodes on one worker thread and posts the result to the main looper, where the image is
 * cached and handed to the callback. The single-thread executor decodes requests one at a time, in
 * the order they were made.
 */
package com.valralin.mbts;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images from assets off the main thread and keeps the recent ones in memory. */
final class ImageLoader {
    /**
     * Created lazily by getInstance, under the class lock, and then kept for the process's
     * lifetime.
     */
    private static ImageLoader instance;

    private final Context context;
    // Bounded by the bitmaps' bytes: an eighth of the heap.
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable image) {
                    // An undecodable stream leaves the drawable with a null bitmap, which is
                    // counted as 1 so sizeOf never returns 0.
                    return image.getBitmap() == null ? 1 : image.getBitmap().getByteCount();
                }
            };
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // The application context is kept, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    // Returns the cached image at once, else null, and hands the decoded one to the callback later.
    BitmapDrawable loadImage(final String assetPath, final ThumbnailLoadCallback callback) {
        final BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Requests are not merged: two calls for the same uncached path before the first finishes
        // decode it twice.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable decoded = null;
                try (InputStream in = context.getAssets().open(assetPath)) {
                    decoded = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                final BitmapDrawable image = decoded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (image != null) {
                            cache.put(assetPath, image);
                            callback.onImageLoaded(image);
                        }
                    }
                });
            }
        });
        // null means "not cached": the image, if it can be read, reaches the callback later.
        return null;
    }
}
