/*
 * Failure path for track-info requests: dismisses the progress dialog and shows a long toast
 * saying the info could not be fetched.
 */
package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445334Closure19 implements Runnable {
    final Audio445334 activity;
    Audio445334Closure19(Audio445334 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio445334.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
