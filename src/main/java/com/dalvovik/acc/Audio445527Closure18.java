/*
 * Opens the track-info dialog for an item without looking up metadata. It dismisses the progress
 * dialog, clears the pending request, and sets every field except title and description empty.
 */
package com.dalvovik.acc;

final class Audio445527Closure18 implements Runnable {

    final Audio445527 activity;
    final AudioItem item;

    Audio445527Closure18(Audio445527 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio445527.DIALOG_PROGRESS);
        activity.pendingInfoItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio445527.DIALOG_TRACK_INFO);
    }
}
