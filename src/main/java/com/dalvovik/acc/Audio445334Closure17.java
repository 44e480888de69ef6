package com.dalvovik.acc;

final class Audio445334Closure17 implements TrackInfoCallback {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334Closure17(Audio445334 audio445334, AudioItem audioitem) {
        activity = audio445334;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio445334.access$5300(activity);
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
        Audio445334.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio445334.access$5500(activity);
        activity.showDialog(2);
    }
}
