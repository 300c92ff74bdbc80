// Stand-in for MPAndroidChart 2.x's XAxis: nothing is drawn, so its position is not kept.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition pos) {}
}
