/*
 * Stores per-waypoint game logs in the app's game-log box instead of key-value preferences: logs
 * are looked up by waypoint id, updated with answers, summed for points and removed in bulk.
 * getGamelogOfWaypointOrCreateANewEntry only builds an unsaved log when none exists, so callers
 * persist it through saveGamelog.
 */
package com.caltelin.tabgame.preferences;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.GameLog_;
import com.caltelin.tabgame.model.WaypointDB;

import java.util.ArrayList;

/**
 * saves, updates, deletes the gamelogs
 */
public class GameLogPreference extends AbstractPreferences {

    private static String PREFS_NAME = "gamelog";
    private static String ACTIVE_PREFS_NAME = "activeGameLog";

    private static final String LOG_TAG = GameLogPreference.class.getName();
    
    private static GameLogPreference instance;

    public static GameLogPreference getInstance() {
        if (instance == null) {
            instance = new GameLogPreference();
        }
        return instance;
    }

    @Override
    public String getPrefsName() {
        return PREFS_NAME;
    }

    @Override
    public String getPrefsActiveName() {
        return ACTIVE_PREFS_NAME;
    }

    /**
     * Returns the first log whose waypoint id matches, or null; the Integer is unboxed, so the id
     * must be non-null.
     */
    public synchronized GameLog getGamelogById(Integer waypointId) {
        return TabtourApp.getGameLogBox().query()
                .equal(GameLog_.waypointId, waypointId.intValue())
                .build().findFirst();
    }

    /**
     * Sums points over every stored log, skipping null logs and logs without points; for example,
     * logs worth 5, none and 3 give 8.
     */
    public int getPointsByGamelogs() {
        ArrayList<GameLog> gamelogs = getGamelogs();
        if (gamelogs.isEmpty()) {
            return 0;
        }

        Integer points = 0;
        for (GameLog glog : gamelogs) {
            if (glog == null || glog.getPoints() == null) {
                continue;
            }
            points += glog.getPoints();
        }

        return points;
    }

    /**
     * Only an existing log is changed and written back; when none exists, nothing is created and
     * null is returned.
     */
    public synchronized GameLog updateGamelogAnswerStringById(WaypointDB wp, ArrayList<String> userAnswers) {
        if (wp == null) {
            return null;
        }
        GameLog gLog = getGamelogById(wp.getWaypointId());
        if (gLog != null) {
            gLog.setAnswers(userAnswers);
            TabtourApp.getGameLogBox().put(gLog);
        }
        return gLog;
    }

    /**
     * Copies the box contents into a new list.
     */
    private synchronized ArrayList<GameLog> getGamelogs() {
        return new ArrayList<>(TabtourApp.getGameLogBox().getAll());
    }

    /**
     * A newly built log takes its status, tries and points from the waypoint and the selected
     * event from SettingsPreference; it is not stored here.
     */
    public GameLog getGamelogOfWaypointOrCreateANewEntry(WaypointDB wp){
        if (wp == null) {
            return null;
        }
        GameLog result;
        result = getGamelogById(wp.getWaypointId());
        if (result == null) {
            result = new GameLog(wp.getWaypointId(), wp.getStatus(), wp.getTries(), wp.getPoints(), null, SettingsPreference.getSelectedEvent());
        }
        return result;
    }

    public synchronized void saveGamelog(GameLog gLog) {
        if (gLog != null) {
            TabtourApp.getGameLogBox().put(gLog);
        }
    }

    /**
     * Deletes every game log in the box.
     */
    public synchronized void clear() {
        TabtourApp.getGameLogBox().removeAll();
    }
}
