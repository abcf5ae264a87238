/*
 * Stand-in: SimpleCache as the modified ExoPlayer the app was written against had it, compiled
 * over the stock class.
 */
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.util.NavigableSet;
import java.util.Set;

public final class SimpleCache implements Cache {

    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
    }

    public static synchronized boolean isCacheFolderLocked(File cacheFolder) {
        return false;
    }

    public static synchronized void unlockFolder(File cacheFolder) {
    }

    @Override
    public long getUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void release() {
        throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<CacheSpan> addListener(String key, Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListener(String key, Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<CacheSpan> getCachedSpans(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getKeys() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getCacheSpace() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CacheSpan startReadWrite(String key, long position, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CacheSpan startReadWriteNonBlocking(String key, long position, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File startFile(String key, long position, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commitFile(File file, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseHoleSpan(CacheSpan holeSpan) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeResource(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeSpan(CacheSpan span) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCached(String key, long position, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getCachedLength(String key, long position, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getCachedBytes(String key, long position, long length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void applyContentMetadataMutations(String key, ContentMetadataMutations mutations) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentMetadata getContentMetadata(String key) {
        throw new UnsupportedOperationException();
    }
}
