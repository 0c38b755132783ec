package com.appbrain.internal;

import java.io.Closeable;
import java.io.IOException;

public final class Streams {
    private Streams() {
    }

    /** Closes the stream, ignoring null and any IOException. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Only IOException is swallowed. A runtime exception from close() still reaches the
            // caller.
            c.close();
        } catch (IOException e) {
            // Ignored
        }
    }
}
