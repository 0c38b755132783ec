package com.appbrain.internal;

import android.content.pm.PackageManager;
import android.os.Bundle;

public final class PackageUtil {
    private PackageUtil() {
    }

    /** Returns the package's versionCode, or 0 when it can't be read. */
    public static int getVersionCode(String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which the catch turns into 0.
            return PackageManagers.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the manifest meta-data string under "app_id", or null when there is none or it
     * can't be read.
     */
    public static String getAppIdOverride(String packageName) {
        try {
            Bundle metaData = PackageManagers.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none. A value under app_id that isn't a
            // string also gives null.
            return metaData == null ? null : metaData.getString("app_id");
        } catch (Exception e) {
            return null;
        }
    }
}
