package com.dalvovik.acc;

/**
 * One entry of the audio cache map: the state of a track's offline copy.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress;

    /**
     * A new instance on every call, unlike AudioSource.empty(), because its fields are mutable.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
