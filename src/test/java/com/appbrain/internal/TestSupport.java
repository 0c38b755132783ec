package com.appbrain.internal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

final class TestSupport {
    /** Runs the paused main looper until the condition holds, as background threads post to it. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Under a paused main looper, posted work runs only when idled here. Without this,
            // anything background threads post to the main thread never runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }

    /**
     * Waits until the store's file holds the key, copies it to a new name and loads that, as the
     * store would after the app restarts. Stores are shared per name within the process, hence the
     * new name.
     */
    static PrefsStore restart(Context context, String name, String newName, final String key)
            throws Exception {
        final File file = new File(context.getFilesDir(), "ab/" + name + ".dat");
        waitUntil(() -> {
            try {
                // ISO-8859-1 maps every byte to one char, so decoding never fails and an ASCII key
                // is found as its raw bytes.
                return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(key);
            } catch (IOException e) {
                // The file may not exist yet, so a failed read means keep waiting.
                return false;
            }
        });
        // Files.copy fails if the target already exists, so newName must not have been used
        // before.
        Files.copy(file.toPath(), new File(file.getParentFile(), newName + ".dat").toPath());
        return PrefsStore.getInstance(newName, context);
    }
}
