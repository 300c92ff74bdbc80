// Stand-in for MPAndroidChart 2.x's PieChart: it draws nothing, so its hole, centre text and rotation settings are not kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setUsePercentValues(boolean enabled) {}

    public void setHoleColorTransparent(boolean enabled) {}

    public void setHoleRadius(float percent) {}

    public void setDrawHoleEnabled(boolean enabled) {}

    public void setRotationEnabled(boolean enabled) {}

    public void setRotationAngle(float angle) {}

    public void setDrawSliceText(boolean enabled) {}

    public void setDrawCenterText(boolean enabled) {}

    public void setCenterText(String text) {}

    public void setCenterTextColor(int color) {}

    public void setCenterTextSize(float size) {}
}
