package com.appbrain.internal;

import android.content.Context;

/**
 * Holds the application context. init() is the one call an app makes before using this package,
 * for example in its Application's onCreate.
 */
public final class AppContext {
    private static volatile Context context;

    private AppContext() {
    }

    public static void init(Context ctx) {
        // Only the application context is kept, never an activity, so holding it in a static field
        // ties up no single screen.
        context = ctx.getApplicationContext();
        // Runs after the context is set, so AppProperties can reach it through get().
        AppProperties.init();
    }

    public static Context get() {
        return context;
    }
}
