/*
 * One shared instance serves the whole app. fetch queues work on a single background thread, so
 * fetches run one after another in the order asked. Each fetch reads the URL, decodes the image,
 * stores the bitmap and only then posts the listener to the main looper. A failed read or an
 * undecodable image is logged, and the listener is never called. getBigImage only reads the cache
 * and never fetches.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the album art of the tracks by art URL. The art is fetched off the main thread; the
 * listener hears of it on the main thread once it is kept.
 */
public final class AlbumArtCache {
    private static final String TAG = "AlbumArtCache";
    /**
     * Each entry counts as one, since sizeOf is not overridden, so the cache holds 20 bitmaps
     * whatever their size and drops the least recently used one for the 21st.
     */
    private static final int MAX_ENTRIES = 20;

    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_ENTRIES);
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap);
    }

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    /** The cached art of that URL, or null while it has not been fetched. */
    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    public void fetch(final String artUrl, final FetchListener listener) {
        mExecutor.execute(() -> {
            Bitmap bitmap;
            try (InputStream in = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w(TAG, "Cannot fetch " + artUrl, e);
                return;
            }
            if (bitmap == null) {
                Log.w(TAG, "Not an image: " + artUrl);
                return;
            }
            // The bitmap is stored before the listener is posted, so getBigImage already returns
            // the art when the listener runs.
            mCache.put(artUrl, bitmap);
            mMainHandler.post(() -> listener.onFetched(artUrl, bitmap));
        });
    }
}
