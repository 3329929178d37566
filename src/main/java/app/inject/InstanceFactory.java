package app.inject;

/** A {@link Factory} implementation that wraps an instance of type as {@link Provider}.
 *
 */
public final class InstanceFactory<T> implements Factory<T> {

    public final Object instance;

    public InstanceFactory(Object instance) {
        this.instance = instance;
    }

    /** Creates a new {@link InstanceFactory} for the given non-null instance. */
    public static <T> Factory<T> of(T instance) {
        // Only this factory method rejects null. The public constructor accepts it.
        Preconditions.checkNotNull(instance, "instance cannot be null");
        return new InstanceFactory<T>(instance);
    }

    // This cast is safe as long as we construct the InstanceFactory with a T and only serve up
    // that same T.
    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        return (T) instance;
    }
}
