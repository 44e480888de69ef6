/*
 * Dismisses the track info progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445516Closure19
  implements Runnable
{
  final Audio445516 activity;

  Audio445516Closure19(Audio445516 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio445516.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
