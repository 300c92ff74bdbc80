// Stand-in for MPAndroidChart 2.x's AxisBase: nothing is drawn, so whether the axis line and grid lines show is not kept.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    public void setDrawAxisLine(boolean enabled) {}

    public void setDrawGridLines(boolean enabled) {}
}
