package app.inject;

import javax.inject.Provider;

/** A {@link Provider} implementation that memoizes the result of another
 * {@link Provider} using the double-check idiom.
 */
public final class DoubleCheck<T> implements Provider<T> {

    /**
     * Sentinel meaning "not yet computed". It is distinct from every provided value, including
     * null, so a null result is cached too.
     */
    public static final Object UNINITIALIZED = new Object();

    /** Wraps the provider. Doesn't re-wrap already wrapped providers.  */
    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> Provider<T> provider(P delegate) {
        Preconditions.checkNotNull(delegate);
        // Wrapping a DoubleCheck again would only add a second lock and check.
        if (delegate instanceof DoubleCheck) {
            return (Provider<T>) delegate;
        }
        return new DoubleCheck<T>(delegate);
    }

    @SuppressWarnings("unchecked")
    public static Object checkSameInstance(Object first, Object second) {
        // Passes when nothing was stored yet or when both calls yielded the same object.
        if (first != UNINITIALIZED && first != second) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: " + first + " & " + second + ". This is likely due to a circular dependency.");
        }
        return second;
    }

    public volatile Provider<T> provider;
    @SuppressWarnings("unchecked")
    public volatile Object instance = UNINITIALIZED;

    public DoubleCheck(Provider<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked") // cast only happens when result comes from the provider
    @Override public T get() {
        // The volatile field is read once, so the fast path costs a single volatile read.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();

                    // provider.get() may re-enter get() on this thread (the lock is reentrant) and
                    // store a value first. That stored value must be the same object as this
                    // result.
                    checkSameInstance(instance, result);

                    instance = result;
                    /* Null out the reference to the provider. We are never going to need it again,
           * so we can make it eligible for GC. */
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
