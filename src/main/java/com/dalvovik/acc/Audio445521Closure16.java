package com.dalvovik.acc;

final class Audio445521Closure16 implements AudioSourceResolver.PlaylistListener {
    final Audio445521 owner;
    final AudioItem item;

    Audio445521Closure16(Audio445521 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onSourceResolved(AudioSource result) {
        Audio445521.access$3300(this.owner, this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastFailedUrl = url;
        }
        Audio445521.access$5300(this.owner);
        Audio445521.access$5500(this.owner);
        new Audio445521Closure19(this.owner).run();
    }
}
