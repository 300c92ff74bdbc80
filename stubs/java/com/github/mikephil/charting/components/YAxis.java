// Stand-in for MPAndroidChart 2.x's YAxis: nothing is drawn, so the space above the highest value is not kept.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** Space above the highest value, in percent of the whole axis range. */
    public void setSpaceTop(float percent) {}
}
