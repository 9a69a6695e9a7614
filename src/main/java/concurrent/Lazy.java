package concurrent;

import inject.Provider;

/**
 * Calls the wrapped supplier at most once, on the first get(), and caches the result.
 */
public class Lazy implements Provider {
    /**
     * A private sentinel, so a null result still counts as computed.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object value;
    private volatile Provider supplier;

    public Lazy(Provider supplier) {
        this.value = UNINITIALIZED;
        this.supplier = supplier;
    }

    @Override
    public Object get() {
        Object result = this.value;
        if (result == UNINITIALIZED) {
            synchronized(this) {
                result = this.value;
                if (result == UNINITIALIZED) {
                    this.value = result = this.supplier.get();
                    // Lets the supplier be collected once its value is cached.
                    this.supplier = null;
                }
            }
        }

        return result;
    }
}
