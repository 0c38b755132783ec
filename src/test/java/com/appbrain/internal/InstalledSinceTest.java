/*
 * Checks that the install time AppProperties reports is taken once, in epoch seconds, and kept in
 * the "prefs" store under "installed-since".
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstalledSinceTest {
    @Test
    public void installTimeIsStoredOnceAndComesBackAfterRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seconds, to match the int the property returns.
        long before = System.currentTimeMillis() / 1000;
        AppContext.init(app);

        int since = AppProperties.get().getInstalledSince();
        // The stored time must fall between just before init and now.
        assertTrue(since >= before && since <= System.currentTimeMillis() / 1000);
        assertEquals(since, AppProperties.get().getInstalledSince());

        PrefsStore restarted = TestSupport.restart(app, "prefs", "prefs-restarted",
                "installed-since");
        // The restarted store must hold the same value, so it reached storage and did not only
        // live in memory.
        assertEquals(since, restarted.getInt("installed-since", 0));
    }
}
