package com.appbrain.internal;

/**
 * Gives a value, computed or stored.
 */
public interface Supplier {
    /**
     * May return null, which LazyValue caches like any other value.
     */
    Object get();
}
