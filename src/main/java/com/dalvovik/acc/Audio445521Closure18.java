/*
 * Opens the track-info dialog for an item without fetching any details. The progress dialog
 * closes, pending state clears, only the title and description are filled, every other field is
 * blank and the scroll position returns to the top.
 */
package com.dalvovik.acc;

final class Audio445521Closure18 implements Runnable {
    final Audio445521 owner;
    final AudioItem item;

    Audio445521Closure18(Audio445521 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio445521.GETTING_TRACK_INFO_DIALOG_ID);
        this.owner.pendingItem = null;
        this.owner.infoTask = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio445521.TRACK_INFO_DIALOG_ID);
    }
}
