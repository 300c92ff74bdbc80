// Stand-in for MPAndroidChart 2.x's ComponentBase: nothing is drawn, so whether a chart part shows, and its text size and colour, are not kept.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {}

    public void setTextSize(float size) {}

    public void setTextColor(int color) {}
}
