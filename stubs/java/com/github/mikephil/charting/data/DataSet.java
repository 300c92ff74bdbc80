// Stand-in for MPAndroidChart 2.x's DataSet: the entries of one series (its label and colours are not kept, as nothing is drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> yVals;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
    }

    public List<T> getYVals() { return yVals; }

    public void setColors(List<Integer> colors) {}
}
