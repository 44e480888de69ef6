package com.dalvovik.acc;

/**
 * Stats of a SHOUTcast stream server, as its /7.html page gives them.
 */
public class AudioSource {
    /**
     * Zero counts and an empty title; empty() always returns this one instance, so a caller can
     * test for "no stats" by identity.
     */
    private static final AudioSource EMPTY = new AudioSource(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public AudioSource(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no stats". */
    public static AudioSource empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
