package com.dalvovik.acc;

final class Audio445516Closure16
  implements AudioCallback.ResultListener
{
  final Audio445516 activity;
  final AudioItem item;

  Audio445516Closure16(Audio445516 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(AudioSource paramAudioSource)
  {
    Audio445516.access$3300(this.activity, this.item, paramAudioSource);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
