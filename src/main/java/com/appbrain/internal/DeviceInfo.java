/*
 * Device facts read on demand from one shared, eagerly built instance.
 */
package com.appbrain.internal;

import android.content.Context;
import android.os.Build;

public final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public int getProcessorCount() {
        // Asks the runtime on each call, so the count can differ between calls.
        return Runtime.getRuntime().availableProcessors();
    }

    /** Instant apps exist from API 26; below that this is always false. */
    public boolean isInstantApp(Context context) {
        // The && stops before PackageManager.isInstantApp is called on releases older than API 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().isInstantApp();
    }
}
