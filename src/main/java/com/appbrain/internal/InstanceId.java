package com.appbrain.internal;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Access to an identifier that is unique for a particular instance of an app, that is, if the user
 * removes and reinstalls the app, the instance id changes. It is remembered when the app is
 * restarted (which does not count as a reinstall).
 */
public final class InstanceId {
    /**
     * Resolved once per process. Later calls return the same string, even before the background
     * save has run.
     */
    private static final LazyValue cachedInstanceId = new LazyValue(new Supplier() {
        @Override
        public Object get() {
            // If there was a previously assigned instanceId, use that
            String instanceId = AppPrefs.getInstance().getStore().getString("prefixed_instance_id_key",
                    null);
            if (instanceId != null) {
                return instanceId;
            }
            // 72 bits of randomness
            final byte[] randomBytes = new byte[9];
            new SecureRandom().nextBytes(randomBytes);
            instanceId =
                    "2:" + Base64.encodeToString(randomBytes,
                    Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            // Saved off the calling thread. If the process ends before the save runs, the next
            // start generates a new id.
            BackgroundTask.execute(new SaveInstanceIdTask(instanceId));
            return instanceId;
        }
    });

    public static String getInstanceId() {
        return (String) cachedInstanceId.get();
    }

    static void saveInstanceId(String instanceId) {
        AppPrefs.save(AppPrefs.getInstance().getStore().edit().putString("prefixed_instance_id_key",
                instanceId));
    }
}
