/*
 * Opens the track info dialog with only the item's title and description, blanking every fetched
 * field and clearing the pending request state.
 */
package com.dalvovik.acc;

final class Audio445516Closure18
  implements Runnable
{
  final Audio445516 activity;
  final AudioItem item;

  Audio445516Closure18(Audio445516 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio445516.DIALOG_GETTING_TRACK_INFO);
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll position resets so the dialog opens at the top, as in the path where info was
    // fetched.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio445516.DIALOG_TRACK_INFO);
  }
}
