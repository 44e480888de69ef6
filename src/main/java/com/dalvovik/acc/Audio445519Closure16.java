package com.dalvovik.acc;

final class Audio445519Closure16
  implements AudioSourceResolver.PlaylistListener
{
  final Audio445519 activity;
  final AudioItem item;

  Audio445519Closure16(Audio445519 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onSourceResolved(AudioSource paramAudioSource)
  {
    Audio445519.access$3300(this.activity, this.item, paramAudioSource);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
    Audio445519.access$5300(this.activity);
    Audio445519.access$5500(this.activity);
    new Audio445519Closure19(this.activity).run();
  }
}
