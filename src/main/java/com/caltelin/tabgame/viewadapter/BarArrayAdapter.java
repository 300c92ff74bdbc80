/*
 * Binds each statistic row to a horizontal bar chart that compares the user's team with another
 * team; every statistic except distance also gets an average bar. getView decides per row whether
 * there is data, sizes the chart, fills the value labels and configures the chart with the BarData
 * built by generateBarData. The isVisible list holds one expanded flag per position. A row click
 * runs toggle, which flips that flag and calls notifyDataSetChanged, and the next getView compares
 * the flag with the view's bottom margin to start an ExpandAnimation. The points row is marked
 * expanded when a new view is inflated for it.
 */
package com.caltelin.tabgame.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.animation.ExpandAnimation;
import com.caltelin.tabgame.model.BarValues;
import com.caltelin.tabgame.system.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class BarArrayAdapter extends ArrayAdapter<BarValues> {
    private static final String LOG_TAG = BarArrayAdapter.class.getCanonicalName();

    /**
     * Axis labels for the two teams and the average bar, shortened in the constructor.
     */
    private String teamNameToCompare;
    private String myTeamName;
    private String average;

    /**
     * Expanded flag per adapter position, filled with one false per item in the constructor;
     * getView and toggle read and write it by position, so it must be as long as the item list.
     */
    private ArrayList<Boolean> isVisible;

    /**
     * Display density used to turn the distance row's chart height from dp into pixels; stays 1 if
     * the metrics cannot be read.
     */
    private float density = 1;

    /**
     * Keeps a row's child views on the inflated view's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        TextView icon;
        TextView noBar;
        TextView myTeam;
        TextView otherTeam;
        HorizontalBarChart chart;
        /**
         * Chart height taken from the layout, kept so rows other than distance can restore it
         * after the same view was stretched for a distance row.
         */
        int chartHeight;
    }

    public BarArrayAdapter(Context context, ArrayList<BarValues> items, String teamNameToCompare, String myTeamName, String average) {
        super(context, 0, items);
        int maxChar;
        // Labels are passed to Util.checkStringLength with a limit of 30 on tablets and 18 on
        // phones before any chart uses them.
        if (Util.isTablet(context)) {
            maxChar = 30;
        } else {
            maxChar = 18;
        }

        this.teamNameToCompare = Util.checkStringLength(teamNameToCompare, maxChar);
        this.myTeamName = Util.checkStringLength(myTeamName, maxChar);
        this.average = Util.checkStringLength(average, maxChar);

        isVisible = new ArrayList<>();

        // Every row starts collapsed; indexes match item positions.
        for (int i = 0; i < items.size(); i++) {
            isVisible.add(i, false);
        }

        try {
            density = getContext().getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Error reading device density", e);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BarValues item = getItem(position);
        ViewHolder viewHolder;
        // The chart data is built for every row, even when no chart will be shown.
        BarData data = generateBarData(item);
        boolean hasData;
        // Statistics other than distance are truncated to int first, so 0.7 counts as no data, and
        // the total counts only when its int value is at least 1. Distance keeps its decimals, so
        // 0.5 km already counts as data.
        if (!item.getName().equals(getContext().getString(R.string.statistic_distance))) {
            hasData = ((int) item.getMyTeam() != 0 || (int) item.getOtherTeam() != 0 || (int) item.getTotal() > 0.1);
        } else {
            hasData = (item.getMyTeam() != 0 || item.getOtherTeam() != 0);
        }
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_statistics, null);
            viewHolder.icon = (TextView) convertView.findViewById(R.id.statistics_icon_item);
            viewHolder.myTeam = (TextView) convertView.findViewById(R.id.statistics_my_team_item);
            viewHolder.otherTeam = (TextView) convertView.findViewById(R.id.statistics_other_team_item);
            viewHolder.chart = (HorizontalBarChart) convertView.findViewById(R.id.bar_chart);
            viewHolder.noBar = (TextView) convertView.findViewById(R.id.no_bar);
            viewHolder.chartHeight = viewHolder.chart.getLayoutParams().height;

            // Only a freshly inflated points row gets a right margin (10 px on tablets, 5
            // otherwise), has its chart or no-data text made visible and has its expanded flag
            // set.
            if (item.getName().equals(convertView.getContext().getString(R.string.statistic_points))) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.chart.getLayoutParams();
                if (Util.isTablet(convertView.getContext())) {
                    params.setMargins(0, 0, 10, 0);
                } else {
                    params.setMargins(0, 0, 5, 0);
                }

                if (hasData){
                    viewHolder.chart.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.noBar.setVisibility(View.VISIBLE);
                }

                isVisible.set(position, true);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Distance rows are 60 dp tall, or 90 dp on tablets, converted with density: 60 dp at
        // density 3.0 gives 180 px. Other rows get back the layout height saved in the holder,
        // because a recycled view may come from a distance row.
        LinearLayout.LayoutParams chartParams = (LinearLayout.LayoutParams) viewHolder.chart.getLayoutParams();
        if (item.getName().equals(convertView.getContext().getString(R.string.statistic_distance))) {
            int hv = 60;
            if (Util.isTablet(getContext())) {
                hv = 90;
            }
            try {
                chartParams.height = Math.round(hv * density);
            } catch (Exception e) {
                Log.e(LOG_TAG, "could not set bar height correctly.", e);
            }
        } else {
            chartParams.height = viewHolder.chartHeight;
        }
        viewHolder.chart.setLayoutParams(chartParams);

        // Only one of chart and no-data text is used: the unused one is set to gone, and the used
        // one is made visible here only when the row's flag says expanded.
        if (hasData) {
            viewHolder.noBar.setVisibility(View.GONE);
            if (isVisible.get(position)) {
                viewHolder.chart.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.chart.setVisibility(View.GONE);
            if (isVisible.get(position)) {
                viewHolder.noBar.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.icon.setText(item.getName());
        viewHolder.icon.setCompoundDrawablesWithIntrinsicBounds(0, item.getImageResource(), 0, 0);

        // Distance shows the full double with a km suffix; other statistics show the value
        // truncated to int, so 12.9 becomes 12.
        String myTeamValue, otherTeamValue;
        if (item.getName().equals(convertView.getContext().getString(R.string.statistic_distance))) {
            myTeamValue = String.valueOf(item.getMyTeam()) + " km";
            otherTeamValue = String.valueOf(item.getOtherTeam()) + " km";
        } else {
            myTeamValue = String.valueOf((int) item.getMyTeam());
            otherTeamValue = String.valueOf((int) item.getOtherTeam());
        }

        viewHolder.myTeam.setText(myTeamValue);
        viewHolder.otherTeam.setText(otherTeamValue);

        // Rows without data skip all chart setup, and their chart stays gone.
        if (hasData) {
            viewHolder.chart.setDescription("");
            viewHolder.chart.setDrawBarShadow(false);
            viewHolder.chart.setPinchZoom(false);
            viewHolder.chart.setDrawGridBackground(false);
            viewHolder.chart.setHighlightEnabled(false);
            viewHolder.chart.setTouchEnabled(false);

            XAxis xAxis = viewHolder.chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            if (Util.isTablet(convertView.getContext())) {
                xAxis.setTextSize(16f);
            } else {
                xAxis.setTextSize(12f);
            }
            xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            YAxis leftAxis = viewHolder.chart.getAxisLeft();
            // Space above the bars, passed to setSpaceTop, starts at 15 on phones and 8 on tablets
            // so the value labels fit.
            int padding = 15;
            if (Util.isTablet(convertView.getContext())) {
                padding = 8;
            }

            // larger distance values need more room above the bar for the value label
            if (item.getName().equals(convertView.getContext().getString(R.string.statistic_distance))) {
                double maxValue;
                if (item.getMyTeam() > item.getOtherTeam()) {
                    maxValue = item.getMyTeam();
                } else {
                    maxValue = item.getOtherTeam();
                }

                // On a phone, a maximum of 250 km gives 15 + 5 = 20 and 1500 km gives 15 + 11 =
                // 26; on a tablet the same values give 10 and 12. Values under 100 keep the base
                // padding.
                if (maxValue >= 1000) {
                    if (Util.isTablet(convertView.getContext())) {
                        padding = padding + 4;
                    } else {
                        padding = padding + 11;
                    }
                } else if (maxValue >= 100) {
                    if (Util.isTablet(convertView.getContext())) {
                        padding = padding + 2;
                    } else {
                        padding = padding + 5;
                    }
                }
            }
            leftAxis.setSpaceTop(padding);
            leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            // Both y axes are disabled; colour and text size are still set on the left one.
            leftAxis.setEnabled(false);
            if (Util.isTablet(convertView.getContext())) {
                leftAxis.setTextSize(16f);
            } else {
                leftAxis.setTextSize(12f);
            }

            YAxis rightAxis = viewHolder.chart.getAxisRight();
            rightAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            rightAxis.setEnabled(false);

            viewHolder.chart.setData(data);

            Legend legend = viewHolder.chart.getLegend();
            legend.setEnabled(false);

            viewHolder.chart.invalidate();
        }

        // A non-negative bottom margin on the view in use is read as shown. When that differs from
        // the stored flag, as it does right after toggle flips it, the view is passed to expand.
        int margin;
        LinearLayout.LayoutParams params;
        if (hasData) {
            params = (LinearLayout.LayoutParams) viewHolder.chart.getLayoutParams();
        } else {
            params = (LinearLayout.LayoutParams) viewHolder.noBar.getLayoutParams();
        }
        margin = params.bottomMargin;
        boolean isShown;
        if (margin >= 0) {
            isShown = true;
        } else {
            isShown = false;
        }

        if (isVisible.get(position) != isShown) {
            if (hasData) {
                expand(viewHolder.chart);
            } else {
                expand(viewHolder.noBar);
            }
        }

        // The listener is set again on each bind, so it captures the position of the row currently
        // shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(position);
            }
        });

        return convertView;
    }

    /**
     * Flips the position's flag and redraws the list; the animation starts in the following
     * getView, not here.
     */
    private void toggle(int position) {
        if (isVisible.get(position)) {
            isVisible.set(position, false);
        } else {
            isVisible.set(position, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Starts an ExpandAnimation with argument 200 on the view; null is ignored.
     */
    private void expand(View v) {
        if (v != null) {
            ExpandAnimation animation = new ExpandAnimation(v, 200);
            v.startAnimation(animation);
        }
    }

    /**
     * Builds one data set per row. For statistics other than distance it holds three bars at x 0,
     * 1 and 2 for total, own team and other team, labelled with the average text and the two team
     * names, coloured orange, blue and green, with values truncated to int. Distance gets only the
     * two team bars at x 0 and 1 with their float values, so its colour list holds just blue and
     * green.
     */
    private BarData generateBarData(BarValues valueSet) {

        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<String> xLabels = new ArrayList<>();
        ArrayList<Integer> color = new ArrayList<>();

        if (!valueSet.getName().equals(getContext().getString(R.string.statistic_distance))) {
            BarEntry valTotal = new BarEntry((int) valueSet.getTotal(), 0);
            entries.add(valTotal);
            BarEntry valFirst = new BarEntry((int) valueSet.getMyTeam(), 1);
            entries.add(valFirst);
            BarEntry valSecond = new BarEntry((int) valueSet.getOtherTeam(), 2);
            entries.add(valSecond);
            xLabels.add(average);
            color.add(Color.rgb(254, 149, 7));
        } else {
            BarEntry valFirst = new BarEntry((float) valueSet.getMyTeam(), 0);
            entries.add(valFirst);
            BarEntry valSecond = new BarEntry((float) valueSet.getOtherTeam(), 1);
            entries.add(valSecond);
        }
        xLabels.add(myTeamName);
        xLabels.add(teamNameToCompare);

        color.add(Color.rgb(51, 181, 229));
        color.add(Color.rgb(173, 255, 47));

        BarDataSet bDataSet = new BarDataSet(entries, "");
        bDataSet.setBarSpacePercent(20f);
        bDataSet.setColors(color);

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(bDataSet);
        BarData barData = new BarData(xLabels, dataSets);
        barData.setValueTextColor(ContextCompat.getColor(getContext(), R.color.white));

        if (Util.isTablet(getContext())) {
            barData.setValueTextSize(16f);
        } else {
            barData.setValueTextSize(12f);
        }

        // Counts are shown as whole numbers, so 7.0 shows as 7.
        if (!valueSet.getName().equals(getContext().getString(R.string.statistic_distance))) {
            barData.setValueFormatter(new ValueFormatter() {

                /**
                 * Format for value style; no decimal places.
                 */
                private DecimalFormat mFormat = new DecimalFormat("0");

                @Override
                public String getFormattedValue(float value) {
                    return mFormat.format(value);
                }
            });
        } else {
            // Distance labels show up to three decimals with a dot separator whatever the locale,
            // so 3.5 shows as 3.5 and 12.0 as 12.
            barData.setValueFormatter(new ValueFormatter() {
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                String formatString = "0.###";
                DecimalFormat mFormat;

                @Override
                public String getFormattedValue(float value) {
                    // The separator is set and the format rebuilt on every call.
                    otherSymbols.setDecimalSeparator('.');
                    mFormat = new DecimalFormat(formatString, otherSymbols);
                    return mFormat.format(value);
                }
            });
        }
        return barData;
    }
}
