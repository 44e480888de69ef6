package com.dalvovik.acc;

final class Audio445334Closure16 implements AudioSourceResolver.PlaylistListener {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334Closure16(Audio445334 audio445334, AudioItem audioitem) {
        activity = audio445334;
        item = audioitem;
    }

    @Override
    public final void onSourceResolved(AudioSource audiosource) {
        activity.showTrackInfo(item, audiosource);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
          case -3:
            activity.lastBadHtml = s;
            break;
          case -1: 
            activity.lastBadHtml = s;
            break;
        } 
        activity.pendingItem = null;
        activity.trackInfoTask = null;
        new Audio445334Closure19(activity).run();
    }
}
