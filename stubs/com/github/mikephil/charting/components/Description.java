// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the chart's description text, drawn by PieChart while enabled (not served by the registries here).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
