// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the slices of a pie with their colours and spacing (not served by the registries here).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private int[] colors = { Color.rgb(140, 234, 255) };
    private float sliceSpace = 0f;      // dp
    private float selectionShift = 18f; // dp

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    public List<PieEntry> getEntries() { return entries; }

    /** Slice colours by index (cycled), each given the alpha passed in (0..255). */
    public void setColors(int[] colors, int alpha) {
        int[] c = new int[colors.length];
        for (int i = 0; i < colors.length; i++)
            c[i] = Color.argb(alpha, Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i]));
        this.colors = c;
    }

    public int getColor(int index) {
        // An empty colour array gives black here; the library's takes the index modulo the size,
        // which throws when it is empty.
        return colors.length == 0 ? Color.BLACK : colors[index % colors.length];
    }

    public float getSliceSpace() { return sliceSpace; }

    /** Space between slices in dp, 0..20. */
    public void setSliceSpace(float spaceDp) { sliceSpace = Math.max(0f, Math.min(20f, spaceDp)); }

    public float getSelectionShift() { return selectionShift; }

    /** Room in dp kept around the pie for a highlighted slice. */
    public void setSelectionShift(float shiftDp) { selectionShift = shiftDp; }

    public float getYValueSum() {
        float sum = 0f;
        for (PieEntry e : entries) sum += Math.abs(e.getValue());
        return sum;
    }
}
