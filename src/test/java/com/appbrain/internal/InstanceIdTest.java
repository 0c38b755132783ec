/*
 * Checks that InstanceId gives one id per install, in a fixed form, and keeps it in the "prefs"
 * store.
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
public class InstanceIdTest {
    @Test
    public void instanceIdIsStableAndComesBackAfterRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);

        String id = InstanceId.getInstanceId();
        // "2:" followed by 12 characters from letters, digits, '_' and '-'; the message shows the
        // id if it doesn't match.
        assertTrue(id, id.matches("2:[A-Za-z0-9_-]{12}"));
        // A second call returns the same id instead of making a new one.
        assertEquals(id, InstanceId.getInstanceId());

        PrefsStore restarted = TestSupport.restart(app, "prefs", "prefs-restarted",
                "prefixed_instance_id_key");
        // The id was saved under "prefixed_instance_id_key", so a restart reads the same one.
        assertEquals(id, restarted.getString("prefixed_instance_id_key", null));
    }
}
