/*
 * Listens for an item's audio source: a resolved source goes to the activity's track info display,
 * and a failure clears the pending request and reports it.
 */
package com.dalvovik.acc;

final class Audio445516Closure16
  implements AudioSourceResolver.PlaylistListener
{
  final Audio445516 activity;
  final AudioItem item;

  Audio445516Closure16(Audio445516 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onSourceResolved(AudioSource source)
  {
    this.activity.showTrackInfo(this.item, source);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Other error codes leave lastBadHtml as it was.
    if ((code == ShoutcastInfoTask.ERROR_BAD_HTML) || (code == ShoutcastInfoTask.ERROR_BAD_URL))
      this.activity.lastBadHtml = url;
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTask = null;
    new Audio445516Closure19(this.activity).run();
  }
}
