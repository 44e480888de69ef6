/*
 * Removes the track-info loading dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445523Closure19 implements Runnable {
    final Audio445523 activity;

    Audio445523Closure19(Audio445523 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio445523.DIALOG_TRACK_INFO_LOAD_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
