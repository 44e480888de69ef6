package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445519Closure19
  implements Runnable
{
  final Audio445519 activity;

  Audio445519Closure19(Audio445519 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
