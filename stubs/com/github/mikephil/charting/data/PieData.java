// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a pie chart's data, one data set plus how its values are drawn (not served by the registries here).
package com.github.mikephil.charting.data;

import android.graphics.Color;

public class PieData {
    private final PieDataSet dataSet;
    private float valueTextSize = 13f; // dp
    private int valueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) { this.dataSet = dataSet; }

    public PieDataSet getDataSet() { return dataSet; }

    /** Size of the value labels in dp (clamped to 6..24 like the library). */
    public void setValueTextSize(float sizeDp) { valueTextSize = Math.max(6f, Math.min(24f, sizeDp)); }

    public float getValueTextSize() { return valueTextSize; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public int getValueTextColor() { return valueTextColor; }
}
