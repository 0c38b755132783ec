/*
 * Checks that AppContext.init makes AppProperties read the manifest meta-data and installer.
 * Values are planted in Robolectric's package manager before init, then read back through typed
 * getters.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppPropertiesTest {
    @Test
    public void initReadsManifestMetaDataAndInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("text", "hello");
        meta.putString("flag", "true");
        meta.putInt("count", 7);
        meta.putString("color", "#FF0000");
        meta.putString("bad", "12x");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Set before AppContext.init, which calls AppProperties.init, since that call is where
        // these are expected to be read.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData =
                meta;
        // Marking the app as installed by the Play Store package is what isFromPlayStore should
        // report.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        AppContext.init(app);

        final AppProperties properties = AppProperties.get();
        assertEquals("hello", properties.getMetaString("text"));
        // The meta-data holds the string "true", which the boolean getter must still read as true.
        assertTrue(properties.getMetaBoolean("flag"));
        assertEquals(Integer.valueOf(7), properties.getMetaInteger("count"));
        // "#FF0000" has no alpha digits, so the expected color is opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, properties.getMetaColor("color"));
        assertTrue(properties.isFromPlayStore());
        // A string that isn't a number must throw from the integer getter rather than give null or
        // a default.
        assertThrows(NumberFormatException.class, () -> properties.getMetaInteger("bad"));
    }
}
