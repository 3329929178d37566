package app.inject;

import javax.inject.Provider;

/**
 * A {@link Provider} of instances of T.
 */
public interface Factory<T> extends Provider<T> {
}
