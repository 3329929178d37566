// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the chart legend, which the dashboard turns off (not served by the registries here).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
