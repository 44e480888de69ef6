/*
 * Failure path for track info: closes the progress dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445521Closure19 implements Runnable {
    final Audio445521 owner;

    Audio445521Closure19(Audio445521 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio445521.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
