// Stand-in for MPAndroidChart 2.x's Chart (the library is not served): a plain View that holds its data
// and legend; it draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    private final Legend legend = new Legend();
    private T data;

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data) { this.data = data; }

    public T getData() { return data; }

    public void setDescription(String desc) {}

    public Legend getLegend() { return legend; }

    public void setTouchEnabled(boolean enabled) {}

    public void setHighlightEnabled(boolean enabled) {}

    /** Nothing is highlighted by this stand-in, so there is nothing to change; null clears highlights. */
    public void highlightValues(Object[] highs) {}

    /** No animation is drawn; the chart is shown in its final state. */
    public void animateXY(int durationMillisX, int durationMillisY) { invalidate(); }

    public void animateY(int durationMillis) { invalidate(); }
}
