package com.appbrain.internal;

/**
 * A value computed once, on the first get(), by another Supplier. Later calls return that value.
 */
public final class LazyValue implements Supplier {
    private final Supplier supplier;
    /**
     * Volatile and set after value, so a thread that reads true also sees value.
     */
    private volatile boolean computed;
    private Object value;

    public LazyValue(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public Object get() {
        if (!computed) {
            synchronized (this) {
                if (!computed) {
                    // A null result is kept too. The supplier is never called a second time.
                    value = supplier.get();
                    computed = true;
                }
            }
        }
        return value;
    }
}
