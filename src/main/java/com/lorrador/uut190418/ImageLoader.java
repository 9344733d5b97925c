/*
 * Loads asset images for the whole application. loadDrawable first checks an LRU memory cache
 * keyed by asset path and returns a hit at once. On a miss it queues a decode on a two-thread
 * pool, stores the result in the cache and posts it to an ImageLoadCallback on the main thread.
 * Callers must therefore handle both a direct result and a later callback, and must tag their
 * views so stale results are dropped.
 */
package com.lorrador.uut190418;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the app's assets off the UI thread and keeps the recent ones in memory.
 */
public final class ImageLoader {
    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static ImageLoader instance;

    private final Context context;
    /**
     * At most two assets decode at once; further loads wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // Sized in KB: an eighth of the memory the app may use.
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String path, BitmapDrawable drawable) {
                    // Rounds down to KB and adds 1. A 24 x 24 ARGB_8888 thumbnail (2304 bytes)
                    // counts 3, and even a tiny bitmap never counts 0.
                    return drawable.getBitmap().getByteCount() / 1024 + 1;
                }
            };

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static synchronized ImageLoader getInstance(Context context) {
        // One loader per application, holding that application's context
        if (instance == null || instance.context != context.getApplicationContext()) {
            // A different application context gets a fresh loader whose cache starts empty.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached drawable for the asset at once, or null after starting a background load
     * that hands the drawable to the callback on the UI thread.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback) {
        // LruCache methods are synchronized, so this read on the main thread is safe against puts
        // from pool threads.
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on a pool thread, which keeps the asset read and the decode off
                    // the main thread.
                    InputStream stream = context.getAssets().open(assetPath);
                    final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(stream));
                    stream.close();
                    // Caching before posting means a load requested from this point on gets a
                    // direct hit, even before the callback runs.
                    cache.put(assetPath, drawable);
                    // The callback touches views, so it is posted to the main looper instead of
                    // being called here.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.imageLoaded(drawable);
                        }
                    });
                } catch (IOException e) {
                    // A missing or unreadable asset is only logged. No callback runs, so the view
                    // keeps its tag and shows nothing.
                    Log.w("ImageLoader", "Cannot load " + assetPath, e);
                }
            }
        });
        // Null here means the load is pending, not that it failed.
        return null;
    }
}
