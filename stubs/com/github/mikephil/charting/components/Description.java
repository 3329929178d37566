// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the chart's description text, which the dashboard turns off (not served by the registries here).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
