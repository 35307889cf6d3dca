/*
 * Holds one cache file's entries in memory, in a LinkedHashMap ordered by access. Reading an entry
 * with get moves it to the newest end, and adding one beyond capacity evicts the oldest. The saver
 * writes entries in this order and the loader puts them back in the same order, so recency
 * survives a save and reload. Writers create missing entries through entry(); readers get the
 * shared CacheItem.empty() for a missing key and add nothing.
 */
package com.ixlerel.dev6842.app631074;

import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, key (track URI) to CacheItem, at most capacity of them: the least
 * recently used is evicted, and its downloaded file deleted. Methods are synchronized because the
 * saver and updater services read maps on their worker threads.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String from, String to, boolean success);
    }

    /**
     * Has capacity 0, so any entry put into it is evicted at once (size 1 exceeds 0) and the map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener listener;
    public MapListener mapListener;
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapListener mapListener) {
        this.mapListener = mapListener;
        // The true argument orders entries by access, so get() in getItem and getFilePath also
        // marks an entry as recently used; containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with capacity 2: put A, put B, get A, then put C leaves size 3, so
                // B (the least recently used) is evicted.
                if (size() <= capacity) return false;
                File file = new File(getCacheDirectory(), eldest.getValue().fileName);
                // The downloaded file is deleted and the result reported only when the entry is
                // marked cached, its file exists and a MapListener is set; otherwise only the
                // entry is dropped.
                if (eldest.getValue().cached && file.isFile() && AudioCacheMap.this.mapListener != null) {
                    AudioCacheMap.this.mapListener.onDeleteResult(eldest.getKey(), file.getPath(), file.delete());
                }
                return true;
            }
        };
    }

    /** Takes in every entry of other; other's entries replace those of the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds other's lock so its entries can't change during the copy; each copied key becomes
        // more recent than every entry already here.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key returns the shared empty item and adds nothing, so lookups never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /** The entry of key, made when missing. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is called after the lock is released, so it runs without blocking other threads
     * on this map.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * The entry's file in the cache directory. A key without a file name is taken as the file name
     * itself, as callers pass CacheItem.fileName here.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For example, with the cache directory D, an entry with fileName "1_a.mp3" gives
        // D/1_a.mp3, while a key with no entry or an empty fileName gives D/<key>.
        return new File(getCacheDirectory(), item != null && item.fileName.length() > 0 ? item.fileName : key).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path segment is stored; getFilePath rebuilds the full path against the
        // cache directory.
        entry(key).fileName = new File(path).getName();
    }

    public String newFilePath(String key) {
        // The current time in ms is prefixed so two URLs that end in the same file name get
        // separate files. The path is not recorded here; setFilePath does that.
        return new File(getCacheDirectory(), System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getCacheDirectory() {
        return new File(NetworkChecker.context.getFilesDir(), "audio_cache").getPath();
    }
}
