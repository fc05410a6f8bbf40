package com.veldania.thebeatlesmusicalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at once on start() and then every 500 ms until stop(); the album
 * screens blink the current time with it while paused.
 */
public class PeriodicTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduled after the tick, so each interval counts from the end of the task.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public PeriodicTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two chains at double rate.
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
