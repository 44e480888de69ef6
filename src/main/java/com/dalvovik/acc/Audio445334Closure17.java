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
        activity.pendingItem = null;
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
