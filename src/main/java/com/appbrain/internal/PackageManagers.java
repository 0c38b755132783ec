/*
 * Returns the PackageManager of the context AppContext.init stored; init must run first.
 */
package com.appbrain.internal;

import android.content.pm.PackageManager;

public final class PackageManagers {
    private PackageManagers() {
    }

    public static PackageManager getPackageManager() {
        return AppContext.get().getPackageManager();
    }
}
