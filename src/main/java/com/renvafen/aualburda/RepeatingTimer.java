package com.renvafen.aualburda;

import android.os.Handler;

/**
 * Runs a Runnable every interval milliseconds on the thread that created the timer. The owner
 * starts it by posting task on handler and setting running; it stops by removing task from handler
 * and clearing running.
 */
public class RepeatingTimer {

    /**
     * new Handler() binds to the creating thread's Looper, so the timer must be built on a thread
     * that has one.
     */
    public final Handler handler = new Handler();
    public long interval = 500L;
    public boolean running;

    /**
     * Runs the runnable, then posts itself again while running is set.
     */
    public final Runnable task;

    public RepeatingTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the runnable, so a runnable that clears running ends the loop
                // without another post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
