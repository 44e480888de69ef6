package com.dalvovik.acc;

import android.content.Context;

/**
 * The listener's playback preferences. The app has no settings screen, so tracks are streamed.
 */
public class PodcastPreferences {

    /**
     * Returns STREAM whatever the context.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
