/*
 * Opens the track info dialog without looking up track info: it removes the loading dialog, clears
 * the pending state, and fills only the item's title and description, with the other fields empty
 * and the scroll position reset.
 */
package com.dalvovik.acc;

final class Audio445523Closure18 implements Runnable {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure18(Audio445523 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio445523.DIALOG_TRACK_INFO_LOAD_ID);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio445523.DIALOG_TRACK_INFO_ID);
    }
}
