/*
 * Two null checks that return their argument so they can wrap an expression, and throw
 * NullPointerException, with the message when one is given, on null.
 */
package app.inject;

/**
 * Null checks for the providers.
 */
public final class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
