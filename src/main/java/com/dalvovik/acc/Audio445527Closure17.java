package com.dalvovik.acc;

final class Audio445527Closure17 implements TrackInfoCallback {

    final Audio445527 activity;
    final AudioItem item;

    Audio445527Closure17(Audio445527 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio445527.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio445527.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio445527.access$5500(activity);
        activity.showDialog(2);
    }
}
