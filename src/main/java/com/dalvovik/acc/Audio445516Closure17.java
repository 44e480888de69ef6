/*
 * Fills the activity's track info fields from the fetched info and the item, then replaces the
 * progress dialog with the track info dialog.
 */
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
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.activity.removeDialog(Audio445516.DIALOG_GETTING_TRACK_INFO);
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so none of them keep the values of a previously
    // shown track.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Each opening starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    this.activity.showDialog(Audio445516.DIALOG_TRACK_INFO);
  }
}
