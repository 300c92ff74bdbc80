/*
 * Tests that drive the app from launch through login and event choice into the highscore list and
 * the statistics screens it opens, checking the rendered text, the intent each row tap starts and
 * the values behind the charts. home() runs the login flow and returns once the event update loop
 * field is set, and highscore() builds on it by opening the score screen and forcing its rows into
 * existence. Tests that need particular progress, positions or extra teams write them into the
 * server data first and only then call highscore(), since the screens read that data while
 * loading.
 */
package com.caltelin.tabgame;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.model.BarValues;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1-S3: the highscore and the statistics it opens, for ben (team Trailblazers, 120 points) in the main event. */
public class ScoreTest extends AppTest {

    /** BaseActivity's event update loop, started when the home menu is ready (MainActivity.finishedInit). */
    static Object updateLoop() {
        try {
            // get(null) reads a static field; it stays null until the home menu has started the
            // loop, which is what waitFor in home() polls for.
            return field("BaseActivity.eventUpdateTimer").get(null);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked reflection failure so the method can be called from a waitFor
            // lambda without a throws clause.
            throw new AssertionError(e);
        }
    }

    /** A new user logs in as ben through EasyLogin and plays the main event: the home menu, ready. */
    static Player home() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        // The privacy dialog appears asynchronously, so its fragment must exist before its
        // positive button can be pressed.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("PRIVACY_FRAGMENT") != null);
        ((android.app.AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("PRIVACY_FRAGMENT"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) login.findViewById(R.id.login_email)).setText("ben@demo.example");
        ((EditText) login.findViewById(R.id.login_pw)).setText("ben123");
        login.findViewById(R.id.login_login).performClick();
        EasyEventSelection sel = follow(login, EasyEventSelection.class);
        sel.findViewById(R.id.event_main).performClick();
        Player player = follow(sel, Player.class);
        // Returning before the update loop exists would let callers tap home-menu buttons before
        // initialisation has finished.
        waitFor(() -> updateLoop() != null);
        return player;
    }

    private static Highscore highscore() {
        Player home = home();
        home.findViewById(R.id.buttonScores).performClick();
        Highscore hs = follow(home, Highscore.class);
        // The adapter is only set once the scores have loaded.
        waitFor(() -> list(hs).getAdapter() != null);
        // Robolectric does not lay out list rows by itself; populateItems creates the item views
        // that screen() reads and performItemClick taps.
        shadowOf(list(hs)).populateItems();
        return hs;
    }

    private static ListView list(Highscore hs) {
        return hs.findViewById(R.id.highscore_listview);
    }

    /** The team's progress on the stand-in: waypoint id -> status (1 checked in, 3 solved, 4 wrong). */
    private void progress(int team, String json) {
        // Overwrites the team's whole progress object, so each call replaces what an earlier one
        // set.
        server.team(team).add("progress", JsonParser.parseString(json));
    }

    /** Two position frames of the team, 0.009 degrees of latitude (1.0 km) apart. */
    private void walkedOneKilometre(int team) {
        // 52.5253 - 52.5163 = 0.009 degrees, roughly 1.0 km along a meridian at the same
        // longitude.
        for (double lat : new double[]{52.5163, 52.5253}) {
            server.positions().add(JsonParser.parseString("{teamid:" + team + ",lat:" + lat + ",lng:13.3777}").getAsJsonObject());
        }
    }

    private static List<Float> values(Chart<?> chart) {
        List<Float> v = new ArrayList<>();
        // Reads the y-values of the first data set only, in entry order.
        for (Entry e : chart.getData().getDataSets().get(0).getYVals()) v.add(e.getVal());
        return v;
    }

    @Test
    public void highscoreListsTheTeamsByPlaceAndARowOpensStatistics() {
        Highscore hs = highscore();
        // Each row renders as place, name and points on separate lines, ordered by points from 120
        // down to 0.
        assertTrue(screen(hs), screen(hs).contains("1\nTrailblazers\n120\n2\nCompass Crew\n90\n3\nMap Readers\n60\n4\nAnna's Team\n0\n"));
        // Row 1 is second place, the other team, whose id 13 must travel in the intent.
        shadowOf(list(hs)).performItemClick(1);
        Intent next = shadowOf(hs).getNextStartedActivity();
        assertEquals(Statistics.class.getName(), next.getComponent().getClassName());
        assertEquals(13, next.getIntExtra("currTeamId", 0));
    }

    @Test
    public void statisticsCompareTheTeamWithTheOwnTeamAndTheAverage() {
        // Own team 12 gets one solved (101, status 3) and one wrong (103, status 4) waypoint; team
        // 13 only a check-in at 102, which shows up as unfinished.
        progress(12, "{'101':{status:3,checkin:'x'},'103':{status:4,checkin:'x'}}");
        progress(13, "{'102':{status:1,checkin:'x'}}");
        walkedOneKilometre(13);
        Highscore hs = highscore();
        shadowOf(list(hs)).performItemClick(1);
        Statistics st = follow(hs, Statistics.class);
        ListView bars = st.findViewById(R.id.bar_list);
        waitFor(() -> bars.getAdapter() != null);
        assertEquals("Trailblazers", ((TextView) st.findViewById(R.id.statistics_my_team)).getText().toString());
        assertEquals("Compass Crew", ((TextView) st.findViewById(R.id.statistics_other_team)).getText().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < bars.getAdapter().getCount(); i++) {
            BarValues v = (BarValues) bars.getAdapter().getItem(i);
            rows.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f", v.getName(), v.getOtherTeam(), v.getMyTeam(), v.getTotal()));
        }
        // other team, own team, average over the 4 teams of the event
        assertEquals(asList("Points 90.00 120.00 67.50", "Solved 0.00 1.00 0.25", "Wrong 0.00 1.00 0.25",
                "Unfinished 1.00 0.00 0.25", "Distance 1.00 0.00 0.00"), rows);
        // Row views are needed before the chart inside the first row can be read.
        shadowOf(bars).populateItems();
        Chart<?> pointsBars = bars.getChildAt(0).findViewById(R.id.bar_chart);
        // Charts order average, own team, other team; the points average of 67.50 in the row
        // arrives as 67 in the chart.
        assertEquals(asList(67f, 120f, 90f), values(pointsBars));
        assertEquals(asList("Average", "Trailblazers", "Compass Crew"), pointsBars.getData().getXVals());
    }

    @Test
    public void ownStatisticsShowPointsTasksAndDistanceCharts() {
        // Three waypoints for the own team: 101 solved, 103 wrong and 102 only checked in.
        progress(12, "{'101':{status:3,checkin:'x'},'103':{status:4,checkin:'x'},'102':{status:1,checkin:'x'}}");
        walkedOneKilometre(12);
        Highscore hs = highscore();
        shadowOf(list(hs)).performItemClick(0);
        StatisticsSingleTeam own = follow(hs, StatisticsSingleTeam.class);
        ViewPager pager = own.findViewById(R.id.statistics_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals("Trailblazers", ((TextView) own.findViewById(R.id.header_title)).getText().toString());
        // 120 of the event's 160 points; 1 solved, 1 wrong, 1 unfinished, 10 of the 13 tasks open
        assertEquals(asList(120f, 40f), values(own.findViewById(R.id.chart_points)));
        // Tasks chart order is solved, wrong, unfinished, open: 1 + 1 + 1 + 10 = 13.
        assertEquals(asList(1f, 1f, 1f, 10f), values(own.findViewById(R.id.chart_tasks)));
        // The distance chart only exists after its button is tapped, hence the wait on the view.
        own.findViewById(R.id.statistics_button_distance).performClick();
        waitFor(() -> own.findViewById(R.id.chart_distance) != null);
        Chart<?> distance = own.findViewById(R.id.chart_distance);
        assertEquals(1, values(distance).size());
        // 0.009 degrees of latitude is about 1.0008 km, which the formatter rounds to three
        // decimals as "1.001 km".
        assertEquals("1.001 km", distance.getData().getValueFormatter().getFormattedValue(values(distance).get(0)));
    }

    @Test
    public void ownTeamOutsideTheTopTenComesAfterABlankRowAndOpensTheOwnStatistics() {
        // Ten extra teams with 200 to 209 points, all above the own team's 120, push it off the
        // top ten.
        for (int k = 0; k < 10; k++) {
            server.data.getAsJsonArray("teams").add(JsonParser.parseString(
                    "{id:" + (30 + k) + ",event:1,name:'Team " + k + "',members:[],points:" + (200 + k) + ",may_change_name:false,participants:[]}"));
        }
        Highscore hs = highscore();
        // Places 1 to 10 are the added teams; the own team follows as place 11 after a blank row.
        assertTrue(screen(hs), screen(hs).contains("1\nTeam 9\n209\n") && screen(hs).contains("10\nTeam 0\n200\n11\nTrailblazers\n120\n"));
        // Item 10 is the blank separator row, so tapping it must start nothing.
        shadowOf(list(hs)).performItemClick(10);
        assertNull(shadowOf(hs).getNextStartedActivity());
        // Tapping the own team opens the single-team statistics instead of the comparing
        // Statistics screen opened for another team.
        shadowOf(list(hs)).performItemClick(11);
        Intent next = shadowOf(hs).getNextStartedActivity();
        assertEquals(StatisticsSingleTeam.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("currTeamId", 0));
    }
}
