// Stand-in for MPAndroidChart 2.x's YAxis: the space above the highest value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;

    /** Space above the highest value, in percent of the whole axis range. */
    public void setSpaceTop(float percent) { spaceTop = percent; }

    public float getSpaceTop() { return spaceTop; }
}
