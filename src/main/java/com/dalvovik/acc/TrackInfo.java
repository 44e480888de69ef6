package com.dalvovik.acc;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a file or asset track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    public TrackInfo(MediaMetadataRetriever retriever) {
        // Each field is null when the track has no such tag.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
