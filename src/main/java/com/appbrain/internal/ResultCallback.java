package com.appbrain.internal;

/**
 * Receives the result of an asynchronous operation, or null when there is none.
 */
public interface ResultCallback {
    /**
     * Implementations must accept null, which stands for failure or no result.
     */
    void onResult(Object result);
}
