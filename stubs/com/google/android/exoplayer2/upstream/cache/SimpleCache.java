/*
 * Stand-in: SimpleCache as the modified ExoPlayer the app was written against had it, compiled
 * over the stock class. Every key is a file path, and the data cached for a key is that file
 * itself, written from its start: a finished download is the file at its local path. Writers get
 * a part file beside it, which commitFile appends, or puts in place of what the file held when it
 * starts at 0. The keys are listed in "cache-keys" in the
 * cache folder, so spans are known again after a restart; the folder is locked while a cache uses
 * it, and unlockFolder frees it.
 */
package com.google.android.exoplayer2.upstream.cache;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public final class SimpleCache implements Cache {

    private static final Set<File> lockedFolders = new HashSet<>();

    private final File cacheDir;
    private final File index;
    private final CacheEvictor evictor;
    /**
     * A new random uid is drawn on every construction, whereas the stock SimpleCache keeps its uid
     * in a file in the cache folder across restarts.
     */
    private final long uid = Math.abs(new Random().nextLong());
    private final Map<String, CacheSpan> spans = new LinkedHashMap<>();
    /**
     * Content metadata lives only in memory and is lost on restart; the stock SimpleCache persists
     * it in its index.
     */
    private final Map<String, DefaultContentMetadata> metadata = new HashMap<>();
    private final Map<String, ArrayList<Listener>> listeners = new HashMap<>();
    private final Set<String> writing = new HashSet<>();
    private final Map<File, String> partKeys = new HashMap<>();
    private final Map<File, Long> partPositions = new HashMap<>();
    private boolean released;

    /**
     * databaseProvider is ignored here, while the stock SimpleCache keeps its index in that
     * database.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        synchronized (SimpleCache.class) {
            if (!lockedFolders.add(cacheDir.getAbsoluteFile())) {
                throw new IllegalStateException("Another SimpleCache instance uses the folder: " + cacheDir);
            }
        }
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        index = new File(cacheDir, "cache-keys");
        if (index.exists()) {
            try {
                for (String key : new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    File file = new File(key);
                    if (!key.isEmpty() && file.length() > 0) {
                        addSpan(new CacheSpan(key, 0, file.length(), System.currentTimeMillis(), file));
                    }
                }
            } catch (IOException e) {
                // an unreadable list leaves the cache empty
            }
        }
        evictor.onCacheInitialized();
    }

    public static synchronized boolean isCacheFolderLocked(File cacheFolder) {
        return lockedFolders.contains(cacheFolder.getAbsoluteFile());
    }

    public static synchronized void unlockFolder(File cacheFolder) {
        lockedFolders.remove(cacheFolder.getAbsoluteFile());
    }

    @Override
    public long getUid() {
        return uid;
    }

    @Override
    public synchronized void release() {
        if (!released) {
            released = true;
            unlockFolder(cacheDir);
        }
    }

    @Override
    public synchronized NavigableSet<CacheSpan> addListener(String key, Listener listener) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        return getCachedSpans(key);
    }

    @Override
    public synchronized void removeListener(String key, Listener listener) {
        ArrayList<Listener> keyListeners = listeners.get(key);
        if (keyListeners != null) {
            keyListeners.remove(listener);
        }
    }

    @Override
    public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        TreeSet<CacheSpan> result = new TreeSet<>();
        CacheSpan span = spans.get(key);
        if (span != null) {
            result.add(span);
        }
        return result;
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(spans.keySet());
    }

    @Override
    public synchronized long getCacheSpace() {
        long space = 0;
        for (CacheSpan span : spans.values()) {
            space += span.length;
        }
        return space;
    }

    @Override
    public synchronized CacheSpan startReadWrite(String key, long position, long length) throws InterruptedException, CacheException {
        CacheSpan span;
        while ((span = startReadWriteNonBlocking(key, position, length)) == null) {
            wait();
        }
        return span;
    }

    /**
     * A read of what the file holds gets its span; a read past its end gets a hole span and the
     * key to write, or null while another writer has it.
     */
    @Override
    @Nullable
    public synchronized CacheSpan startReadWriteNonBlocking(String key, long position, long length) throws CacheException {
        CacheSpan span = spans.get(key);
        if (span != null && position < span.length) {
            if (!span.file.exists()) {
                removeSpan(span);
            } else {
                return span;
            }
        }
        if (!writing.add(key)) {
            return null;
        }
        return new CacheSpan(key, position, length);
    }

    @Override
    public synchronized File startFile(String key, long position, long length) throws CacheException {
        if (!writing.contains(key)) {
            throw new CacheException("No write lock for " + key);
        }
        File target = new File(key);
        File folder = target.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new CacheException("Cannot create " + folder);
        }
        evictor.onStartFile(this, key, position, length);
        // The part file is created beside the key's own file rather than inside the cache folder,
        // as the stock SimpleCache does.
        File part = new File(folder, target.getName() + "." + position + "." + System.nanoTime() + ".part");
        partKeys.put(part, key);
        partPositions.put(part, position);
        return part;
    }

    /**
     * Appends a written part to its key's file when it starts where the file ends, and replaces
     * the file with it when it starts at 0.
     */
    @Override
    public synchronized void commitFile(File file, long length) throws CacheException {
        String key = partKeys.remove(file);
        Long position = partPositions.remove(file);
        if (key == null || !file.exists()) {
            return;
        }
        File target = new File(key);
        try {
            // A part starting anywhere other than 0 or the file's current end is discarded: it is
            // deleted in the finally block without being added.
            if (length > 0 && (position == 0 || position == target.length())) {
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target, position > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                CacheSpan old = spans.get(key);
                if (old != null) {
                    spans.remove(key);
                    notifySpanRemoved(old);
                }
                addSpan(new CacheSpan(key, 0, target.length(), System.currentTimeMillis(), target));
                writeIndex();
            }
        } catch (IOException e) {
            throw new CacheException(e);
        } finally {
            file.delete();
        }
    }

    @Override
    public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
        writing.remove(holeSpan.key);
        notifyAll();
    }

    @Override
    public synchronized void removeResource(String key) {
        CacheSpan span = spans.get(key);
        if (span != null) {
            removeSpan(span);
        }
        metadata.remove(key);
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        CacheSpan current = spans.remove(span.key);
        if (current != null) {
            current.file.delete();
            notifySpanRemoved(current);
            writeIndex();
        }
    }

    @Override
    public synchronized boolean isCached(String key, long position, long length) {
        long cached = getCachedLength(key, position, length);
        return cached >= 0 && (length == C.LENGTH_UNSET ? cached > 0 : cached >= length);
    }

    @Override
    public synchronized long getCachedLength(String key, long position, long length) {
        long end = length == C.LENGTH_UNSET ? Long.MAX_VALUE : position + length;
        CacheSpan span = spans.get(key);
        if (span != null && position < span.length) {
            return Math.min(span.length, end) - position;
        }
        return length == C.LENGTH_UNSET ? -Long.MAX_VALUE : -length;
    }

    @Override
    public synchronized long getCachedBytes(String key, long position, long length) {
        long cached = getCachedLength(key, position, length);
        return Math.max(0, cached);
    }

    @Override
    public synchronized void applyContentMetadataMutations(String key, ContentMetadataMutations mutations) {
        metadata.put(key, getContentMetadata(key).copyWithMutationsApplied(mutations));
    }

    @Override
    public synchronized DefaultContentMetadata getContentMetadata(String key) {
        DefaultContentMetadata keyMetadata = metadata.get(key);
        return keyMetadata == null ? DefaultContentMetadata.EMPTY : keyMetadata;
    }

    private void addSpan(CacheSpan span) {
        spans.put(span.key, span);
        ArrayList<Listener> keyListeners = listeners.get(span.key);
        if (keyListeners != null) {
            for (Listener listener : new ArrayList<>(keyListeners)) {
                listener.onSpanAdded(this, span);
            }
        }
        evictor.onSpanAdded(this, span);
    }

    private void notifySpanRemoved(CacheSpan span) {
        ArrayList<Listener> keyListeners = listeners.get(span.key);
        if (keyListeners != null) {
            for (Listener listener : new ArrayList<>(keyListeners)) {
                listener.onSpanRemoved(this, span);
            }
        }
        evictor.onSpanRemoved(this, span);
    }

    private void writeIndex() {
        try {
            cacheDir.mkdirs();
            Files.write(index.toPath(), String.join("\n", spans.keySet()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the list is rebuilt by the next write
        }
    }
}
