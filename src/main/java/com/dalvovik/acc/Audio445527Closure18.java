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
        activity.removeDialog(3);
        Audio445527.access$5300(activity);
        Audio445527.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio445527.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
