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
  public final void onSourceResolved(AudioSource paramAudioSource)
  {
    this.activity.showTrackInfo(this.item, paramAudioSource);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTask = null;
    new Audio445516Closure19(this.activity).run();
  }
}
