package com.dalvovik.acc;

/**
 * What the offline audio cache offers to its users (implemented by AudioCacheService).
 */
public interface CacheCallbacks {

    /**
     * Told of each state change of a cache entry, keyed by file name.
     */
    interface StatusListener {
        void onStatusChange(String filename, CacheItem.CacheState status);
    }

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setPinned(String key, boolean pinned);

    boolean downloadFile(String fromUri);

    void loadCache(String filename);

    void selectFile(String filename);

    void cancelDownload(String uri);

    /**
     * These lookups take the source uri, which Playlist.getItemPath returns as a track's cache
     * key.
     */
    boolean isCached(String uri);

    String getCachedPath(String uri);
}
