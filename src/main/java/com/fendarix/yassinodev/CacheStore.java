/*
 * Lists the per-URI cache operations the service forwards to its map: setters for path, download
 * flag, progress and state, their getters, the cache folder, temp file naming and a single state
 * listener.
 */
package com.fendarix.yassinodev;

/**
 * The cache calls that AudioCacheService forwards to its map.
 */
public interface CacheStore {
    String getTempPath(String uri);
    void setItemProgress(String uri, int progress);
    void setItemProgressState(String uri, int increment, CacheState state);
    void setItemStatus(String uri, CacheState status);
    void setItemPath(String uri, String path);
    void setItemDownloaded(String uri, boolean downloaded);
    CacheItem getCacheItem(String uri);
    String getCacheDirPath();
    boolean isCached(String uri);
    boolean hasItem(String uri);
    CacheState getItemState(String uri);
    String getFilePath(String uri);
    String getFileName(String uri);
    void setListener(CacheListener listener);
}
