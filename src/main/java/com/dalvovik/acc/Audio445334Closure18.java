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
        Audio445334.access$5300(activity);
        Audio445334.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio445334.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
