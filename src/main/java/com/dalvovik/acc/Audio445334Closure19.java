package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445334Closure19 implements Runnable {
    final Audio445334 activity;
    Audio445334Closure19(Audio445334 audio445334) {
        activity = audio445334;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
