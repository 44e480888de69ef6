package com.dalvovik.acc;

final class Audio445527Closure16 implements AudioSourceResolver.PlaylistListener {

    final Audio445527 activity;
    final AudioItem item;

    Audio445527Closure16(Audio445527 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResolved(AudioSource source) {
        Audio445527.access$3300(activity, item, source);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
        Audio445527.access$5300(activity);
        Audio445527.access$5500(activity);
        new Audio445527Closure19(activity).run();
    }
}
