package com.dalvovik.acc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread until stopped; the tick toggles what blinks.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting from inside the tick keeps the loop going until stop() removes the pending
            // post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first means repeated start() calls never run two loops at once; the first tick
        // comes one interval after start.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
