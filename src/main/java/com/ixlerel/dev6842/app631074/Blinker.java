/*
 * Repeats a tick on the main thread every 500 ms: start schedules the first run 500 ms later, and
 * each run posts itself again until stop removes it.
 */
package com.ixlerel.dev6842.app631074;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread from start until stop; it blinks the elapsed time
 * while playback is paused.
 */
public class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps the chain going; stop's removeCallbacks cancels the
            // pending post.
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Guards start so a second call doesn't post a second repeat chain, which would double the
     * rate.
     */
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeat, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
