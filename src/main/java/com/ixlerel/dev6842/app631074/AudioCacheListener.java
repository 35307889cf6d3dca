/*
 * Notified of every status that AudioCacheMap.setStatus sets, after the change is stored.
 */
package com.ixlerel.dev6842.app631074;

public interface AudioCacheListener {
    void onStatusChanged(String id, CacheItem.CacheState status);
}
