// Stand-in for MPAndroidChart 2.x's PieDataSet: pie entries and the space between slices.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {
    private float sliceSpace;

    public PieDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    /** Space between slices in degrees (0 to 45). */
    public void setSliceSpace(float degrees) { sliceSpace = Math.max(0f, Math.min(45f, degrees)); }

    public float getSliceSpace() { return sliceSpace; }
}
