// Stand-in for MPAndroidChart 2.x's PieDataSet: pie entries (the space between slices is not kept, as nothing is drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {
    public PieDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    /** Space between slices in degrees (0 to 45). */
    public void setSliceSpace(float degrees) {}
}
