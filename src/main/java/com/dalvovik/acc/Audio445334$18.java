package com.dalvovik.acc;

final class Audio445334$18 implements Runnable {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334$18(Audio445334 audio445334, AudioItem audioitem) {
        activity = audio445334;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio445334.cancelTrackInfoTimeout(activity);
        Audio445334.releaseTrackInfoLoader(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio445334.updateTrackInfoText(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
