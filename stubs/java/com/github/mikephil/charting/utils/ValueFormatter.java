// Stand-in for MPAndroidChart 2.x's ValueFormatter (the library is not served): turns a chart value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
