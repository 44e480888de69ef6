/*
 * Completes a track-info lookup for one item: dismisses the progress dialog, copies title and
 * description from the item and artist, album and year from the info, blanking them when the info
 * is null, clears the pending state, resets the scroll and shows the track-info dialog.
 */
package com.dalvovik.acc;

final class Audio445334Closure17 implements TrackInfoCallback {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334Closure17(Audio445334 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(Audio445334.DIALOG_GETTING_TRACK_INFO);
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(Audio445334.DIALOG_TRACKINFO);
    }
}
