/*
 * A single process-wide instance downloads an image URL once and keeps two scaled copies in an LRU
 * cache measured in bytes: one at most 800x480 and one at most 128x128. fetch looks in the cache
 * first. On a miss, it downloads and decodes on one background thread, stores both copies and
 * posts the listener to the main thread.
 */
package com.mb.android.apiinteraction.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads album art and keeps a large and an icon-sized copy of recent images in memory.
 */
public final class AlbumArtCache {

    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int MAX_ICON_SIZE = 128;

    private static final AlbumArtCache instance = new AlbumArtCache();

    /**
     * A budget of 12 MiB (12,582,912 bytes) counted as bitmap bytes. At four bytes per pixel, an
     * 800x480 image plus a 128x128 icon takes 1,601,536 bytes, so about seven such entries fit.
     */
    private final LruCache<String, Bitmap[]> cache = new LruCache<String, Bitmap[]>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap[] value) {
            return value[0].getByteCount() + value[1].getByteCount();
        }
    };
    /**
     * A single thread, so downloads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance() {
        return instance;
    }

    /**
     * Calls the listener on the main thread with both bitmaps; nothing is called when the image
     * can't be fetched.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap[] cached = cache.get(artUrl);
        if (cached != null) {
            // On a hit the listener runs at once, on the caller's thread.
            listener.onFetched(artUrl, cached[0], cached[1]);
            return;
        }
        executor.execute(() -> {
            Bitmap bitmap;
            try (InputStream stream = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                return;
            }
            if (bitmap == null) {
                return;
            }
            final Bitmap[] images = {scale(bitmap, MAX_ART_WIDTH, MAX_ART_HEIGHT), scale(bitmap, MAX_ICON_SIZE, MAX_ICON_SIZE)};
            cache.put(artUrl, images);
            mainHandler.post(() -> listener.onFetched(artUrl, images[0], images[1]));
        });
    }

    private static Bitmap scale(Bitmap source, int maxWidth, int maxHeight) {
        // The factor is capped at 1, so images are never enlarged, and Math.max(1, …) keeps each
        // side at least one pixel. Example: a 1600x1200 source gives min(0.5, 0.4) = 0.4, or
        // 640x480, for the art, and 0.08, or 128x96, for the icon.
        double factor = Math.min(1d, Math.min((double) maxWidth / source.getWidth(), (double) maxHeight / source.getHeight()));
        return Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * factor)), Math.max(1, (int) (source.getHeight() * factor)), false);
    }

    public abstract static class FetchListener {
        public abstract void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }
}
