// Stand-in for MPAndroidChart 2.x's BarChart: holds its axes; it draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    /**
     * Empty in this stub, so the setting is dropped; MPAndroidChart's BarChart keeps it for
     * drawing.
     */
    public void setDrawBarShadow(boolean enabled) {}

    public void setPinchZoom(boolean enabled) {}

    public void setDrawGridBackground(boolean enabled) {}
}
