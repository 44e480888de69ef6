/*
 * Fills the activity's track-info fields from loaded metadata and opens the track-info dialog. It
 * first removes the progress dialog and clears the pending request.
 */
package com.dalvovik.acc;

final class Audio445527Closure17 implements TrackInfoCallback {

    final Audio445527 activity;
    final AudioItem item;

    Audio445527Closure17(Audio445527 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(Audio445527.DIALOG_PROGRESS);
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty and only the
        // item's title and description filled.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each new item's dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(Audio445527.DIALOG_TRACK_INFO);
    }
}
