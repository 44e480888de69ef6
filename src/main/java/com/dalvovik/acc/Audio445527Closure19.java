/*
 * Ends a failed track-info request: the progress dialog is removed and a long toast says track
 * info could not be obtained.
 */
package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445527Closure19 implements Runnable {

    final Audio445527 activity;

    Audio445527Closure19(Audio445527 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio445527.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
