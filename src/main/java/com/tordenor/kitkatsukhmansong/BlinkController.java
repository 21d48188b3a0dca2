/*
 * Repeats the given tick on the main looper by having one runnable re-post itself until stop()
 * removes it.
 */
package com.tordenor.kitkatsukhmansong;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Runs the tick first and only then schedules itself again, so ticks come 500 ms apart plus
     * the time the tick itself takes.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The flag keeps a second start() from posting a second loop, which would double the tick
        // rate.
        if (running)
            return;
        running = true;
        handler.post(loop);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
