package com.dalvovik.acc;

final class Audio445523Closure16 implements AudioSourceResolver.PlaylistListener {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure16(Audio445523 audio445523, AudioItem audioitem) {
        super();
        activity = audio445523;
        item = audioitem;
    }

    @Override
    public final void onSourceResolved(AudioSource downloadresult) {
        Audio445523.access$3300(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        Audio445523.access$5300(activity);
        Audio445523.access$5500(activity);
        new Audio445523Closure19(activity).run();
        if (i != -3 && i != -1) {
            return;
        } else {
            activity.lastBadHtml = s;
            return;
        }
    }
}
