// Stand-in for MPAndroidChart 2.x's DataSet: the entries of one series, its label and colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<>();

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<T> getYVals() { return yVals; }

    public String getLabel() { return label; }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public List<Integer> getColors() { return colors; }
}
