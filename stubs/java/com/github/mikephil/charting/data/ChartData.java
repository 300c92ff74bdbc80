// Stand-in for MPAndroidChart 2.x's ChartData: x labels, data sets and how their values are labelled (the text look is not kept).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets;
    private ValueFormatter valueFormatter;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() { return xVals; }

    public List<T> getDataSets() { return dataSets; }

    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueTextColor(int color) {}

    public void setValueTextSize(float size) {}
}
