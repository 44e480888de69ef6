package com.dalvovik.acc;

final class Audio445519Closure17
  implements TrackInfoCallback
{
  final Audio445519 activity;
  final AudioItem item;

  Audio445519Closure17(Audio445519 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio445519.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio445519.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio445519.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
