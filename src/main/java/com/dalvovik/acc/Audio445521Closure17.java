package com.dalvovik.acc;

final class Audio445521Closure17 implements TrackInfoCallback {
    final Audio445521 owner;
    final AudioItem item;

    Audio445521Closure17(Audio445521 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.infoTask = null;
        this.owner.showDialog(2);
    }
}
