package com.dalvovik.acc;

/**
 * Results of ShoutcastInfoTask.
 */
public interface AudioSourceResolver {

    /**
     * Receives either the parsed stats of a stream or an error code for its URL.
     */
    interface PlaylistListener {
        void onSourceResolved(AudioSource source);

        /** url is the stream URL; code is one of ShoutcastInfoTask's ERROR_* values. */
        void onError(String url, int code);
    }
}
