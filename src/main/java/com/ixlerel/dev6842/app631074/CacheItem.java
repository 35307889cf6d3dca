/*
 * One track's cache record, read and written through public fields; its state follows download and
 * playback through CacheState.
 */
package com.ixlerel.dev6842.app631074;

/**
 * One entry of an AudioCacheMap: the state of a track and, once downloaded, its file in the cache
 * directory.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int size;

    /**
     * Returns a new record with state NONE, no file name and cached false.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
