/*
 * Removes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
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
    this.activity.removeDialog(Audio445519.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
