// Stand-in for MPAndroidChart 2.x's BarDataSet: bar entries (the space between bars is not kept, as nothing is drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) { super(yVals, label); }

    /** Space between bars in percent of the bar width. */
    public void setBarSpacePercent(float percent) {}
}
