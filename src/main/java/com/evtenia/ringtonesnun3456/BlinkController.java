package com.evtenia.ringtonesnun3456;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * The runnable reposts itself after each tick, so ticks go on until stop() removes it. The
     * first tick comes 500 ms after start().
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; calling it while running changes nothing. */
    public void start() {
        // Removing any pending run first keeps exactly one tick queued, so repeated start() calls
        // restart the wait instead of stacking ticks.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
