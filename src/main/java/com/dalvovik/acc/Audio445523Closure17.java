/*
 * Receives loaded track info for an item and opens the track info dialog. It takes the title and
 * description from the item and takes artist, album and year from the info, using empty strings
 * when the info is null. It also clears the pending item and task, resets the scroll position and
 * removes the loading dialog.
 */
package com.dalvovik.acc;

final class Audio445523Closure17 implements TrackInfoCallback {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure17(Audio445523 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(Audio445523.DIALOG_TRACK_INFO_LOAD_ID);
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
        activity.pendingTask = null;
        activity.showDialog(Audio445523.DIALOG_TRACK_INFO_ID);
    }
}
