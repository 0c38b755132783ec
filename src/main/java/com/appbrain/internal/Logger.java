/*
 * Writes warning-level messages under one shared tag, with or without a throwable's stack trace.
 */
package com.appbrain.internal;

import android.util.Log;

public final class Logger {
    private static final String TAG = "com.appbrain";

    private Logger() {
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }

    public static void log(String message, Throwable t) {
        Log.w(TAG, message, t);
    }
}
