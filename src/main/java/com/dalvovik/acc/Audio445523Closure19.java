package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445523Closure19 implements Runnable {
    final Audio445523 activity;

    Audio445523Closure19(Audio445523 audio445523) {
        super();
        activity = audio445523;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
