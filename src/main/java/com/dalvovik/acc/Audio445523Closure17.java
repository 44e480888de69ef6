package com.dalvovik.acc;

final class Audio445523Closure17 implements TrackInfoCallback {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure17(Audio445523 audio445523, AudioItem audioitem) {
        super();
        activity = audio445523;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio445523.access$5300(activity);
        activity.trackTitle = item.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio445523.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio445523.access$5500(activity);
        activity.showDialog(2);
    }
}
