package com.appbrain.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread or, after a delay, on a background thread.
 */
public final class Scheduler {
    /**
     * Bound to the main looper, so its posts run on the main thread whichever thread loads this
     * class.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so delayed tasks never overlap, and a long one holds back the rest.
     */
    private static final ScheduledExecutorService delayed =
            Executors.newSingleThreadScheduledExecutor();

    private Scheduler() {
    }

    /** Runs the runnable on a background thread after delayMs milliseconds. */
    public static void schedule(Runnable r, long delayMs) {
        delayed.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs the runnable now when called on the main thread, else posts it there. */
    public static void runOnMain(Runnable r) {
        if (isMainThread()) {
            // Runs synchronously, so on the main thread the work is done before runOnMain returns.
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
