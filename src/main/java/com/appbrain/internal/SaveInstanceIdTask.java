package com.appbrain.internal;

/**
 * Saves the instance id in the prefs, off the thread that generated it.
 */
final class SaveInstanceIdTask implements Runnable {
    private final String instanceId;

    SaveInstanceIdTask(String instanceId) {
        // The id is fixed when the task is made, so run() saves that value.
        this.instanceId = instanceId;
    }

    @Override
    public void run() {
        InstanceId.saveInstanceId(instanceId);
    }
}
