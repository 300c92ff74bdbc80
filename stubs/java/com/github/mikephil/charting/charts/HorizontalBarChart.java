// Stand-in for MPAndroidChart 2.x's HorizontalBarChart: a BarChart whose bars lie horizontally; it draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }
}
