/*
 * Stores the waypoint list and each waypoint's quest in the object boxes that TabtourApp returns.
 * Small flags, two URLs and the last-update timestamp go into the preference store.
 * saveWaypointList and getQuestList both take listMutex, so a read does not interleave with a
 * batch save. clear empties both boxes, sets the timestamp back to 0 and removes the finish-text
 * flag. The boolean getters return false when nothing was stored, and the URL getters return an
 * empty string.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.model.WaypointDB;

import java.util.ArrayList;

public class QuestListPreference extends AbstractPreferences{
    private static final String LOG_TAG = QuestListPreference.class.getName();
    private static final String PREFS_NAME = "questlist";
    private static final String ACTIVE_PREFS_NAME = "activeQuestlist";
    private static final String TIMESTAMP_LAST_QUESTLIST_UPDATE="timestamp_last_questlist_update";
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static QuestListPreference instance;
    private static final String PREF_HAVING_QR = "PREF_HAVING_QR";
    private static final String PREF_HAVING_AR = "PREF_HAVING_AR";
    private static final String PREF_HAVING_PW = "PREF_HAVING_PW";
    private static final String PREF_BASE_URL = "PREF_BASE_URL";
    private static final String PREF_SERVER_URL = "PREF_SERVER_URL";

    private static final String FINISH_TEXT_SHOWN = "FINISH_TEXT_SHOWN";

    /**
     * Lock taken only by saveWaypointList and getQuestList; updateWaypoint does not take it, and
     * clear locks the instance instead.
     */
    private final Object listMutex = new Object();

    public static QuestListPreference getInstance() {
        if(instance == null)
            instance = new QuestListPreference();
        return instance;
    }

    public void saveWaypointList(ArrayList<WaypointDB> list) {
        if(list != null){
            synchronized (listMutex) {
                // The whole list is put first; then each waypoint whose quest id is not 0 has its
                // quest put as well, so waypoints with quest id 0 store no quest.
                TabtourApp.getWaypointBox().put(list);
                for (WaypointDB waypoint : list) {
                    if (waypoint.getQuestId() != 0) {
                        TabtourApp.getQuestBox().put(waypoint.getQuest());
                    }
                }
            }
        }
    }

    public void updateWaypoint(WaypointDB waypoint){
        if(waypoint != null){
            TabtourApp.getWaypointBox().put(waypoint);
        }
    }

    public ArrayList<WaypointDB> getQuestList(){
        synchronized (listMutex) {
            // Copies the box contents into a new ArrayList, so the caller's list is separate from
            // the box.
            return new ArrayList<>(TabtourApp.getWaypointBox().getAll());
        }
    }

    public void updateCurrentTimeMillisForUpdate(Context context){
        setCurrentTimeMillisForUpdate(context, System.currentTimeMillis());
    }

    /**
     * Private: only updateCurrentTimeMillisForUpdate, with the current time, and clear, with 0,
     * set this timestamp.
     */
    private void setCurrentTimeMillisForUpdate(Context context, long timestamp) {
        PreferenceStorage pref = getPref(context);
        pref.write(TIMESTAMP_LAST_QUESTLIST_UPDATE, timestamp);
    }

    public void setHavingQr(Context context, boolean having) {
        getPref(context).write(PREF_HAVING_QR, having);

    }
    public boolean getHavingQr(Context context) {
        return getPref(context).readValue(PREF_HAVING_QR, false);
    }

    public void setHavingAr(Context context, boolean having) {
        getPref(context).write(PREF_HAVING_AR, having);
    }
    public boolean getHavingAr(Context context) {
        return getPref(context).readValue(PREF_HAVING_AR, false);
    }

    public void setHavingPw(Context context, boolean having) {
        getPref(context).write(PREF_HAVING_PW, having);
    }
    public boolean getHavingPw(Context context) {
        return getPref(context).readValue(PREF_HAVING_PW, false);
    }

    public void setBaseUrl(Context context, String baseUrl) {
        getPref(context).write(PREF_BASE_URL, baseUrl);
    }
    public String getBaseUrl(Context context) {
        // Returns an empty string, not null, when no base URL was stored.
        return getPref(context).readValue(PREF_BASE_URL, "");
    }

    public void setServerUrl(Context context, String serverUrl) {
        getPref(context).write(PREF_SERVER_URL, serverUrl);
    }
    public String getServerUrl(Context context) {
        return getPref(context).readValue(PREF_SERVER_URL,"");
    }

    public void setFinishTextShown(Context context, boolean bShown) {
        getPref(context).write(FINISH_TEXT_SHOWN, bShown);
    }
    public boolean isFinishTextShown(Context context) {
        return getPref(context).readValue(FINISH_TEXT_SHOWN,false);
    }

    public synchronized void clear(Context context) {
        // Waypoints and quests are both removed; unlike saveWaypointList, clear does not take
        // listMutex.
        TabtourApp.getWaypointBox().removeAll();
        TabtourApp.getQuestBox().removeAll();
        setCurrentTimeMillisForUpdate(context, 0L);
        // Removing the key makes isFinishTextShown fall back to false.
        getPref(context).remove(FINISH_TEXT_SHOWN);
    }
    @Override
    public String getPrefsActiveName() {
        return ACTIVE_PREFS_NAME;
    }
    @Override
    public String getPrefsName() {
        return PREFS_NAME;
    }
}
