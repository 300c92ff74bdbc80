/*
 * Shows one team's statistics on three swipeable pages. The first is a pie of points earned
 * against points still open, the second a pie of solved, wrong, unfinished and open tasks, and the
 * third a single bar of distance travelled. The constructor copies the counts and team map out of
 * the StatisticsResponse. Every page looks up the entry for currTeamId, keyed by its decimal
 * string, so that id must be present. instantiateItem inflates a page and stores its chart in a
 * field, and the public animate methods later replay that chart, skipping any whose page has not
 * been built.
 */
package com.caltelin.tabgame.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.StatisticsTeam;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.StatisticsResponse;
import com.caltelin.tabgame.system.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StatisticsSingleTeamAdapter extends PagerAdapter {
    private static final String LOG_TAG = StatisticsSingleTeamAdapter.class.getName();

    private Context context;
    LayoutInflater mLayoutInflater;
    /**
     * Limits copied once from the response; maxEventPoints and maxTasks set the size of the open
     * slices.
     */
    private int maxTasks, maxEventPoints, totalTeams, totalTeamsInStats, totalPoints, currTeamId, ownTeamId;
    /**
     * Keyed by team id as a string, e.g. team 7 under "7"; putAll copies the entries into this
     * adapter's own map.
     */
    private HashMap<String, StatisticsTeam> teamStats;
    private HashMap<String, Integer> solutions;
    private PieChart   chartPoints;
    private PieChart   chartTasks;
    private BarChart   chartDistance;
    private TextView   statisticsTasksIcon;
    private TextView   statisticsPointsIcon;
    private TextView   points;
    private TextView   openPoints;

    public StatisticsSingleTeamAdapter(Context context, int currTeamId, StatisticsResponse statisticsResponse) {

        this.context = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        teamStats = new HashMap<>();
        this.currTeamId = currTeamId;

        ownTeamId = statisticsResponse.getOwn_team_id();
        maxTasks = statisticsResponse.getMaxTasks();
        maxEventPoints = statisticsResponse.getMaxEventPoints();
        totalTeams = statisticsResponse.getTotalTeams();
        totalTeamsInStats = statisticsResponse.getTotalTeamsInStats();
        totalPoints = statisticsResponse.getTotalPoints();
        teamStats.putAll(statisticsResponse.getTeamStats());
        solutions = statisticsResponse.getSolutions();

    }

    /**
     * return the number of pages
     *
     * @return
     */
    @Override
    public int getCount() {
        return 3;
    }

    /**
     * determine which components will be shown
     *
     * @param view
     * @param object
     * @return
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public String getPageTitle(int position) {
        return "";
    }

    /**
     * set components (chart) and show it
     *
     * @param container
     * @param position
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position){

        View        itemView;
        LayoutInflater   inflater =  ( LayoutInflater )container.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // The page index selects the layout: 0 is points, 1 is tasks, and any other index is
        // distance.
        if (position == 0) {
            //setup chart points
            itemView = inflater.inflate(R.layout.statistics_single_points, null);

            points = (TextView) itemView.findViewById(R.id.statistics_single_my_team);
            openPoints = (TextView) itemView.findViewById(R.id.statistics_total);

            // Both headings use the event's points name; the second adds the localized open label
            // in parentheses.
            String point = EventPreference.getInstance().getPointsName(itemView.getContext());
            points.setText(point);
            String open = point + " (" + itemView.getContext().getString(R.string.statistic_open) + ")";
            openPoints.setText(open);

            //show team points
            statisticsPointsIcon = (TextView) itemView.findViewById(R.id.statistics_points_icon);
            // The icon ends up with the points text chosen below. Team points up to the maximum
            // show just the maximum; above it the extra is added on a second line. For example, a
            // maximum of 100 and a team score of 130 show "100" and then "+ 30".
            statisticsPointsIcon.setText(teamStats.get("" + currTeamId).getName());

            //show extra points, if team points are higher than event points
            if (maxEventPoints >= teamStats.get("" + currTeamId).getPoints())
                statisticsPointsIcon.setText(String.valueOf(maxEventPoints));
            else
                statisticsPointsIcon.setText(maxEventPoints + " \n+ "
                                                            + (teamStats.get("" + currTeamId).getPoints() - maxEventPoints));

            statisticsPointsIcon = (TextView) itemView.findViewById(R.id.statistics_points_icon);

            // Must be assigned before setUpPieChartPoints, which configures and animates this
            // field.
            chartPoints = (PieChart) itemView.findViewById(R.id.chart_points);
            setUpPieChartPoints();
        } else if (position == 1) {
            //setup chart tasks
            itemView = inflater.inflate(R.layout.statistics_single_tasks, null);

            statisticsTasksIcon = (TextView) itemView.findViewById(R.id.statistics_tasks_icon);
            statisticsTasksIcon.setText(String.valueOf(maxTasks)); //set icon text
            chartTasks = (PieChart) itemView.findViewById(R.id.chart_tasks);
            // Building the tasks chart starts no animation; animateTasks does that.
            setUpPieChartTasks();
        } else {
            //setup chart distance
            itemView = inflater.inflate(R.layout.statistics_single_distance, null);
            // Assigned even when the chart is hidden below, so animateDistance still finds the
            // chart.
            chartDistance = (BarChart) itemView.findViewById(R.id.chart_distance);

            //if the distance is 0 km, hide legend and chart and show the no_bar view
            if (teamStats.get("" + currTeamId).getDistance() <= 0) {
                // Zero or negative distance: legend and chart leave the layout and the no_bar view
                // takes their place.
                itemView.findViewById(R.id.statistics_single_legend).setVisibility(View.GONE);
                itemView.findViewById(R.id.chart_layout).setVisibility(View.GONE);
                itemView.findViewById(R.id.no_bar).setVisibility(View.VISIBLE);
            } else {
                setUpBarChartDistance();
            }
        }

        //add component
        container.addView(itemView, 0);
        //return component
        return itemView;

    }

    /**
     * destroy disappeared component
     *
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // remove viewpager which are currently disappeared
        container.removeView((LinearLayout) object);
    }

    //animates points
    public void animatePoints() {
        // Null until the points page is built; highlights are cleared before both axes animate
        // over one second.
        if (chartPoints != null) {
            chartPoints.highlightValues(null);
            chartPoints.animateXY(1000, 1000);
        }
    }

    //animates tasks
    public void animateTasks() {
        // Null until the tasks page is built; same replay as the points chart.
        if (chartTasks != null) {
            chartTasks.highlightValues(null);
            chartTasks.animateXY(1000, 1000);
        }
    }

    //animates distance
    public void animateDistance() {
        // Grows the bar over 2.5 seconds.
        if (chartDistance != null) {
            chartDistance.animateY(2500);
        }
    }

    //inits pie chart points
    private void setUpPieChartPoints() {
        // values, ytVals and colors are parallel lists: index i holds one slice's label, size and
        // color.
        ArrayList<String> values = new ArrayList<>();
        ArrayList<Integer> ytVals = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        // A team with no points gets no slice, so the chart may hold only the open slice.
        if (teamStats.get("" + currTeamId).getPoints() > 0) {
            values.add(teamStats.get("" + currTeamId).getName());
            ytVals.add(teamStats.get("" + currTeamId).getPoints());
            colors.add(Color.rgb(51, 181, 229));
        }
        // With a maximum of 100 and a team score of 40, the slices are 40 and 60. A team score of
        // 130 gives -30 open points, so only the team slice remains.
        int openPoints = maxEventPoints - teamStats.get("" + currTeamId).getPoints();
        if (openPoints > 0) {
            values.add(context.getString(R.string.statistic_open));
            ytVals.add(openPoints);
            colors.add(Color.rgb(160, 160, 160));
        }
        // Shows absolute values, not percentages; setPieData formats them as whole numbers.
        chartPoints.setUsePercentValues(false);
        chartPoints.setClickable(false);
        chartPoints.setHoleColorTransparent(true);
        chartPoints.setHoleRadius(60f);
        chartPoints.setDescription("");
        chartPoints.setDrawHoleEnabled(true);
        chartPoints.setRotationEnabled(true);
        chartPoints.setRotationAngle(0);
        chartPoints.setDrawSliceText(false);
        chartPoints.setDrawCenterText(true);
        //set text and inc font for inner component
        chartPoints.setCenterText("");
        chartPoints.setCenterTextColor(ContextCompat.getColor(context, R.color.white));
        if (Util.isTablet(context)) {
            chartPoints.setCenterTextSize(26f);
        } else {
            chartPoints.setCenterTextSize(26f);
        }
        chartPoints.setData(setPieData(values, ytVals, colors));

        chartPoints.setVisibility(View.VISIBLE);
        chartPoints.invalidate();
        chartPoints.highlightValues(null);

        chartPoints.getLegend().setEnabled(false);

        // The points chart, unlike the tasks chart, animates as soon as it is built.
        animatePoints();
    }

    //inits pie chart tasks
    private void setUpPieChartTasks() {
        ArrayList<String> values = new ArrayList<>();
        ArrayList<Integer> ytVals = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        // Only nonzero categories get a slice; the labels are fixed English strings, not
        // resources.
        if (teamStats.get("" + currTeamId).getCorrect() > 0) {
            values.add("solved");
            ytVals.add(teamStats.get("" + currTeamId).getCorrect());
            colors.add(Color.rgb(0, 238, 118));
        }

        if (teamStats.get("" + currTeamId).getWrong() > 0) {
            values.add("wrong");
            ytVals.add(teamStats.get("" + currTeamId).getWrong());
            colors.add(Color.rgb(255, 64, 64));
        }

        if (teamStats.get("" + currTeamId).getUnfinished() > 0) {
            values.add("unfinished");
            ytVals.add(teamStats.get("" + currTeamId).getUnfinished());
            colors.add(Color.rgb(0, 153, 204));
        }

        // Open tasks are what the three counts leave of maxTasks. With 10 tasks, 4 solved, 2 wrong
        // and 1 unfinished leave 3 open; a result of 0 or less adds no slice.
        int openTasks = maxTasks - teamStats.get("" + currTeamId).getCorrect()
                - teamStats.get("" + currTeamId).getWrong()
                - teamStats.get("" + currTeamId).getUnfinished();
        if (openTasks > 0) {
            values.add("open_tasks");
            ytVals.add(openTasks);
            colors.add(Color.rgb(160, 160, 160));
        }
        chartTasks.setUsePercentValues(false);
        chartTasks.setClickable(false);
        chartTasks.setHoleColorTransparent(true);
        chartTasks.setHoleRadius(60f);
        chartTasks.setDescription("");
        chartTasks.setDrawHoleEnabled(true);
        chartTasks.setRotationEnabled(true);
        chartTasks.setRotationAngle(0);
        chartTasks.setDrawSliceText(false);
        chartTasks.setDrawCenterText(true);

        chartTasks.setCenterText("");
        chartTasks.setCenterTextColor(ContextCompat.getColor(context, R.color.white));
        if (Util.isTablet(context)) {
            chartTasks.setCenterTextSize(26f);
        } else {
            chartTasks.setCenterTextSize(26f);
        }
        chartTasks.setData(setPieData(values, ytVals, colors));

        chartTasks.setVisibility(View.VISIBLE);
        chartTasks.invalidate();
        chartTasks.highlightValues(null);

        chartTasks.getLegend().setEnabled(false);
    }

    //build pie data
    private PieData setPieData(ArrayList<String> values, ArrayList<Integer> ytVals, ArrayList<Integer> colors) {

        // Builds data in the chart library's label-indexed form, where each value refers to its
        // label by position.
        ArrayList<String> xVals = new ArrayList<>();

        ArrayList<Entry> yVals = new ArrayList<>();

        for (int i = 0; i < values.size(); i++)
            xVals.add(values.get(i));

        // Entry i pairs value i with x index i, matching label i and color i.
        for (int i = 0; i < ytVals.size(); i++)
            yVals.add(new Entry(ytVals.get(i), i));

        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(3f);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new ValueFormatter() {

            private DecimalFormat mFormat;

            {
                // Pattern "0" prints whole numbers, so 40.0 shows as "40".
                mFormat = new DecimalFormat("0");
            }

            @Override
            public String getFormattedValue(float value) {
                return mFormat.format(value);
            }
        });
        data.setValueTextColor(ContextCompat.getColor(context, R.color.white));
        // Value text is 26 on tablets and 16 on other devices.
        if (Util.isTablet(context)) {
            data.setValueTextSize(26f);
        } else {
            data.setValueTextSize(16f);
        }
        data.setValueTextColor(Color.WHITE);
        return data;
    }

    //inits bar chart distance
    private void setUpBarChartDistance() {
        //get distance of this team
        double yValOwnTeam = teamStats.get("" + currTeamId).getDistance();
        //set green color code
        int colorOwnTeam = Color.rgb(0, 238, 118);

        //disable description, grid, shadow and listeners
        chartDistance.setDescription("");
        // The chart is display-only: touch, highlighting, grid, shadow and all three axes are off,
        // leaving just the bar and its value label.
        chartDistance.setDrawBarShadow(false);
        chartDistance.setDrawGridBackground(false);
        chartDistance.setHighlightEnabled(false);
        chartDistance.setTouchEnabled(false);
        chartDistance.getXAxis().setEnabled(false);
        chartDistance.getAxisLeft().setEnabled(false);
        chartDistance.getAxisRight().setEnabled(false);
        // "dist" becomes the bar's x label; the legend that could show it is disabled below.
        chartDistance.setData(setBarData("dist", yValOwnTeam, colorOwnTeam));
        //disable legend and show chart
        chartDistance.getLegend().setEnabled(false);
        chartDistance.setVisibility(View.VISIBLE);
        chartDistance.invalidate();
    }

    //build bar data of distance
    private BarData setBarData(String team, double distance, int color) {
        //index of x position = 0
        int xIndex = 0;

        //list of all values
        ArrayList<BarEntry> yVals = new ArrayList<>();
        //value, xIndex
        yVals.add(new BarEntry((float) distance, xIndex++));

        //value = distance
        BarDataSet dataSet = new BarDataSet(yVals, "");
        //buffer around
        dataSet.setBarSpacePercent(20f);
        ArrayList<Integer> color2 = new ArrayList<>();
        color2.add(color);

        //set green color
        dataSet.setColors(color2);

        // BarData takes a list of data sets; here it holds one set with a single bar at x index 0.
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        ArrayList<String> names = new ArrayList<>();
        names.add(team);

        //value, name of team
        BarData barData = new BarData(names, dataSets);
        barData.setValueFormatter(new ValueFormatter() {

            //custom value format
            DecimalFormat mFormat;

            //create format string
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            // Up to three decimals with a '.' separator in any locale: 3.14159 becomes "3.142 km"
            // and 2.0 becomes "2 km".
            String formatString = "0.###";

            {
                // The field initializers above run first, so otherSymbols and formatString exist
                // when this block builds the format.
                otherSymbols.setDecimalSeparator('.');
                mFormat = new DecimalFormat(formatString, otherSymbols);
            }

            @Override
            public String getFormattedValue(float value) {
                return mFormat.format(value) + " km";
            }
        });
        barData.setValueTextColor(ContextCompat.getColor(context, R.color.white));
        if (Util.isTablet(context)) {
            barData.setValueTextSize(26f);
        } else {
            barData.setValueTextSize(16f);
        }

        return barData;
    }
}
