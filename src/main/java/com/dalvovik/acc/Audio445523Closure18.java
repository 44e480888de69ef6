package com.dalvovik.acc;

final class Audio445523Closure18 implements Runnable {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure18(Audio445523 audio445523, AudioItem audioitem) {
        super();
        activity = audio445523;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio445523.access$5300(activity);
        Audio445523.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio445523.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
