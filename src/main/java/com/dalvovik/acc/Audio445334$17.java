package com.dalvovik.acc;

final class Audio445334$17 implements TrackInfoCallback {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334$17(Audio445334 audio445334, AudioItem audioitem) {
        activity = audio445334;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio445334.cancelTrackInfoTimeout(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio445334.updateTrackInfoText(activity);
        activity.infoReady = true;
        Audio445334.releaseTrackInfoLoader(activity);
        activity.showDialog(2);
    }
}
