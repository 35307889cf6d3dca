/*
 * Operations on cache entries keyed by track URI. Callers choose the cache file, set an entry's
 * flag, status and size, start or cancel its download, and read its file path, name and state.
 */
package com.ixlerel.dev6842.app631074;

/**
 * The cache service's client API. Ids are track URIs.
 */
public interface AudioCacheApi {
    void switchCacheFile(String filename);
    void loadIfNotFound(String id);
    void setItemFlag(String id, boolean flag);
    void setItemStatus(String id, CacheItem.CacheState status);
    void setItemSizeAndStatus(String id, int size, CacheItem.CacheState status);
    void setItemSize(String id, int size);
    boolean startDownload(String id);
    void cancelDownload(String id);
    String getCacheDirectory();
    boolean deleteCacheFile(String id);
    CacheItem getCacheItem(String id);
    boolean isDownloaded(String id);
    boolean isCached(String id);
    String getFilePath(String id);
    String getFileName(String id);
}
