/*
 * Keeps an ExoPlayer cache under a byte limit by evicting least recently used spans, but only
 * tracks spans whose files resolve under the app's cache directory. Adds, removals and touches
 * keep the ordered set and currentSize in step. onStartFile and onSpanAdded call evictCache, which
 * drops the oldest spans until the pending write fits.
 */
package com.mb.android.download.exo;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

public class CustomCacheEvictor implements CacheEvictor {

    private final long maxBytes;
    private final TreeSet<CacheSpan> leastRecentlyUsed;
    private final File cacheDir;

    private long currentSize;

    public CustomCacheEvictor(Context context, long maxBytes) {
        this.maxBytes = maxBytes;
        leastRecentlyUsed = new TreeSet<>(CustomCacheEvictor::compare);
        cacheDir = context.getCacheDir();
    }

    private boolean cacheFileExists(File file) {
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Orders by last touch time, oldest first, so first() is the eviction candidate; equal times
     * fall back to the span's own ordering so the TreeSet does not drop a distinct span as a
     * duplicate.
     */
    private static int compare(CacheSpan lhs, CacheSpan rhs) {
        return lhs.lastTouchTimestamp - rhs.lastTouchTimestamp == 0L ? lhs.compareTo(rhs) : (lhs.lastTouchTimestamp < rhs.lastTouchTimestamp ? -1 : 1);
    }

    private void evictCache(Cache cache, long requiredSpace)	   {
		// Example with the 50 MiB limit (52428800): currentSize 50000000 plus 3000000 required is
		// 53000000, so the oldest spans go until the sum fits or nothing tracked remains. Each
		// pass must shrink the set; cache.removeSpan does so by reporting back through
		// onSpanRemoved.
		while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty())
		{
			CacheSpan next = leastRecentlyUsed.first();
			if (!next.isCached || !cacheFileExists(next.file)) {
				// Invalid state; force cache cleanup
				onSpanRemoved(cache, next);
					} else {
						// Evict the span from both cache and cacheEvictor
						cache.removeSpan(next);
					}
		}
	}

    /**
     * Compares canonical paths, so symlinks and ".." segments cannot hide where a file really is,
     * then walks up the parents until the cache directory matches or the root is passed.
     */
    private boolean isInCacheDir(File file)    {
    	if(file == null)
    		return false;

		File parentFile;
		File cacheDirCanonical;

		try {
			cacheDirCanonical = cacheDir.getCanonicalFile();
			parentFile = file.getCanonicalFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		while (parentFile != null) {

			if (cacheDirCanonical.equals(parentFile)) {
				return true;
			}

			parentFile = parentFile.getParentFile();
		}

		return false;
	}

    /**
     * True makes the cache call onSpanTouched on reads, so the order follows access rather than
     * creation.
     */
    @Override
    public boolean requiresCacheSpanTouches() {
        return true;
    }

    @Override
    public void onCacheInitialized() {
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        // An unknown length leaves nothing to reserve.
        if (length == C.LENGTH_UNSET) {
            return;
        }

        File actualFile = new File(key);

        if(isInCacheDir(actualFile)) {
            evictCache(cache, length);
        }

    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        if(isInCacheDir(span.file)) {
            leastRecentlyUsed.add(span);
            currentSize += span.length;
            evictCache(cache, 0L);
        }
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        // Subtracting only when the span was tracked keeps currentSize from counting spans that
        // were never added.
        if(leastRecentlyUsed.remove(span)) {
            currentSize -= span.length;
        }
    }

    /**
     * Removing first lets the new span, with its new timestamp, take its place at the recent end.
     */
    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }
}
