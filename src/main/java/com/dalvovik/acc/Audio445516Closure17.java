package com.dalvovik.acc;

final class Audio445516Closure17
  implements TrackInfoCallback
{
  final Audio445516 activity;
  final AudioItem item;

  Audio445516Closure17(Audio445516 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.gettingTrackInfoItem = null;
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
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
  }
}
