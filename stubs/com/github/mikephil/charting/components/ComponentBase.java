// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): base of the chart's optional parts (not served by the registries here).
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public boolean isEnabled() { return mEnabled; }

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
}
