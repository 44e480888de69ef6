/*
 * Shows the track-info dialog for an item without fetched details: dismisses the progress dialog,
 * clears the pending item and task, fills title and description from the item, blanks the other
 * fields and resets the scroll.
 */
package com.dalvovik.acc;

final class Audio445334Closure18 implements Runnable {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334Closure18(Audio445334 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio445334.DIALOG_GETTING_TRACK_INFO);
        activity.pendingItem = null;
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio445334.DIALOG_TRACKINFO);
    }
}
