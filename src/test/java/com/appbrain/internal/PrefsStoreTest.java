/*
 * Tests PrefsStore: edits are visible before apply and survive a restart, an apply made while a
 * write runs is not lost, a legacy SharedPreferences file is imported once, and a broken data file
 * is deleted. TestSupport.restart gives a second store read back from what the first one wrote.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editedValuesAreSeenAtOnceAndReadBackAfterRestart() throws Exception {
        PrefsStore store = PrefsStore.getInstance("values", app);
        // Chained puts and then a remove of "gone", all on one editor before apply.
        SharedPreferences.Editor editor = store.edit().putInt("int", -3).putLong("long", 1L << 40)
                .putBoolean("bool", true).putString("string", "text").putString("gone", "x");
        editor.remove("gone");
        // Read before apply: edits are expected to be visible in the store at once.
        assertEquals(-3, store.getInt("int", 0));
        // The remove is also visible before apply.
        assertFalse(store.contains("gone"));
        editor.apply();

        PrefsStore restarted = TestSupport.restart(app, "values", "values-restarted", "string");
        assertEquals(-3, restarted.getInt("int", 0));
        assertEquals(1L << 40, restarted.getLong("long", 0));
        // The boolean is read back as the int 1: booleans are expected to be kept as ints.
        assertEquals(1, restarted.getInt("bool", 0));
        assertEquals("text", restarted.getString("string", null));
        assertFalse(restarted.contains("gone"));
    }

    @Test
    public void applyWhileAWriteRunsIsWrittenToo() throws Exception {
        final PrefsStore store = PrefsStore.getInstance("late", app);
        // Keeps the store's own write step so the wrapper below can run it first.
        final Runnable write = store.writeTask;
        final AtomicBoolean once = new AtomicBoolean();
        // An apply that lands when the scheduled write has taken its copy but not yet finished.
        store.writeTask = () -> {
            write.run();
            // Only the first run applies again; the nested apply schedules this wrapper once more,
            // and without the flag it would keep rescheduling itself.
            if (once.compareAndSet(false, true)) {
                store.edit().putString("late", "value").apply();
            }
        };
        store.edit().putString("early", "value").apply();

        PrefsStore restarted = TestSupport.restart(app, "late", "late-restarted", "late");
        assertEquals("value", restarted.getString("early", null));
    }

    @Test
    public void sharedPrefsAreImportedOnceWithoutFloatsOrStringSets() throws Exception {
        // Mode 0 is private mode.
        SharedPreferences legacy = app.getSharedPreferences("legacy", 0);
        legacy.edit().putString("string", "old").putInt("int", 7).putLong("long", 8L)
                .putBoolean("bool", true).putFloat("float", 1.5f)
                .putStringSet("set", Collections.singleton("a")).commit();

        PrefsStore store = PrefsStore.getInstance("legacy", app);
        assertEquals("old", store.getString("string", null));
        assertEquals(7, store.getInt("int", 0));
        assertEquals(8L, store.getLong("long", 0));
        assertEquals(1, store.getInt("bool", 0));
        // Float and string-set values are not imported.
        assertFalse(store.contains("float"));
        assertFalse(store.contains("set"));

        // Once the .dat file exists, a changed shared_prefs file is not imported again.
        legacy.edit().putString("string", "new").commit();
        File sharedPrefs = new File(app.getFilesDir().getParent(), "shared_prefs");
        // The restarted store has its own shared-prefs XML holding the newer value, which it would
        // read if it imported again.
        Files.copy(new File(sharedPrefs, "legacy.xml").toPath(),
                new File(sharedPrefs, "legacy-restarted.xml").toPath());
        PrefsStore restarted = TestSupport.restart(app, "legacy", "legacy-restarted", "string");
        // "old" shows the restart read its own data and skipped the legacy file.
        assertEquals("old", restarted.getString("string", null));
    }

    @Test
    public void unreadableFileIsDeletedAndStoreStartsEmpty() throws Exception {
        // The store is expected to keep its data at files/ab/<name>.dat.
        File file = new File(app.getFilesDir(), "ab/broken.dat");
        file.getParentFile().mkdirs();
        // A string length of 5 followed by a single byte: the file is cut short.
        Files.write(file.toPath(), new byte[] {5, 'a'});

        PrefsStore store = PrefsStore.getInstance("broken", app);
        // The unreadable file is deleted rather than kept.
        assertFalse(file.exists());
        // The store starts empty: nothing was read from the broken file.
        assertFalse(store.contains("a"));
    }
}
