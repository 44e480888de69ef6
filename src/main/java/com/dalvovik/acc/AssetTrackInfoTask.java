/*
 * Reads the tags of a track packed in the app's assets in a background task and reports them
 * through the callback given to the constructor. doInBackground points a MediaMetadataRetriever at
 * the descriptor's byte range and builds a TrackInfo from it. onPostExecute passes that result, or
 * null when reading failed, to the callback.
 */
package com.dalvovik.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so a caller must pass exactly one; any extra ones are
        // neither read nor closed.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the retriever to this track's slice of the asset
            // file, because an asset descriptor can point into a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed on both paths.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
