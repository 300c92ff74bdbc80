// Stand-in for MPAndroidChart 2.x's PieChart: holds its hole, centre text and rotation settings; it draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues, holeTransparent, drawHole = true, rotationEnabled = true, drawSliceText = true, drawCenterText = true;
    private float holeRadius = 50f, rotationAngle = 270f, centerTextSize = 12f;
    private String centerText = "";
    private int centerTextColor = 0xFF000000;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public void setHoleColorTransparent(boolean enabled) { holeTransparent = enabled; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setRotationAngle(float angle) { rotationAngle = ((angle % 360f) + 360f) % 360f; }

    public void setDrawSliceText(boolean enabled) { drawSliceText = enabled; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setCenterText(String text) { centerText = text == null ? "" : text; }

    public String getCenterText() { return centerText; }

    public void setCenterTextColor(int color) { centerTextColor = color; }

    public void setCenterTextSize(float size) { centerTextSize = size; }
}
