// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a pie chart's data, one data set; its value labels are not drawn (not served by the registries here).
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) { this.dataSet = dataSet; }

    public PieDataSet getDataSet() { return dataSet; }

    /** The dashboard hides the value labels (transparent), so they are not drawn. */
    public void setValueTextSize(float sizeDp) { }

    public void setValueTextColor(int color) { }
}
