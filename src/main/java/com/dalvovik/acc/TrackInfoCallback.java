package com.dalvovik.acc;

/**
 * Receives the tags read by AssetTrackInfoTask or UrlTrackInfoTask (null when none could be read).
 */
public interface TrackInfoCallback {
    /**
     * UrlTrackInfoTask calls this from onPostExecute, on the main thread.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
