// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): one pie slice's value (not served by the registries here).
package com.github.mikephil.charting.data;

public class PieEntry {
    private final float value;

    /** The label is not drawn: the dashboard turns entry labels off. */
    public PieEntry(float value, String label) {
        this.value = value;
    }

    public float getValue() { return value; }
}
