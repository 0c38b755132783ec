package com.appbrain.internal;

import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The package's own preferences, and the prefs executor: one background thread that runs its work
 * in order.
 */
public final class AppPrefs {
    private static final String NAME = "prefs";
    private static AppPrefs instance;

    /**
     * AppContext.get() is read when the instance is built, so AppContext.init must come before the
     * first getInstance().
     */
    private final PrefsStore store = PrefsStore.getInstance(NAME, AppContext.get());
    /**
     * One thread, so everything given to execute() and post() runs one task at a time, in the
     * order it was submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AppPrefs() {
    }

    public static synchronized AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public PrefsStore getStore() {
        return store;
    }

    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /** Runs the runnable on the prefs executor, after what it already holds. */
    public void execute(Runnable r) {
        executor.execute(r);
    }

    /** Runs the runnable on the main thread once what the prefs executor already holds has run. */
    public void post(final Runnable r) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Posting from the executor thread means r reaches the main thread only after
                // every task queued before post() has finished.
                Scheduler.mainHandler.post(r);
            }
        });
    }
}
