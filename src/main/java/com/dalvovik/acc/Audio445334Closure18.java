package com.dalvovik.acc;

final class Audio445334Closure18 implements Runnable {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334Closure18(Audio445334 audio445334, AudioItem audioitem) {
        activity = audio445334;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }
}
