/*
 * Holds one switch that is true once the class loads; parseBoolean is a method call, so the value
 * is not inlined.
 */
package app.core;

public final class FeatureFlags {
    public static final boolean enabled = Boolean.parseBoolean("true");
}
