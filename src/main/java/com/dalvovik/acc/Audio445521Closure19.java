package com.dalvovik.acc;

import android.widget.Toast;

final class Audio445521Closure19 implements Runnable {
    final Audio445521 owner;

    Audio445521Closure19(Audio445521 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
