/*
 * Keeps the currently selected event: its server response is stored as JSON text and parsed into a
 * cached EventResponse on first read, and most getters derive flags, labels, locations or times
 * from that cached object, returning a default when no event is stored. Saving a response writes
 * the text, drops the cache and records both an elapsed-realtime mark and a wall-clock time. The
 * server-time methods later add the time elapsed since that mark to the server time carried in the
 * response, and fall back to the local clock when the mark is missing or belongs to an earlier
 * boot. The last known device position is kept separately as stored values and falls back to the
 * event's start point. Callers reach the shared instance through getInstance.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.model.IndoorMap;
import com.caltelin.tabgame.model.Sound;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.ActivityUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * saves / updates / deletes the ACTIVE event
 */
public class EventPreference extends AbstractPreferences {

    private static final String PREFS_NAME = "event";
    /**
     * Key under which the serialized event response JSON is written and read.
     */
    private static final String ACTIVE_PREFS_NAME = "activeEvent";
    /**
     * Wall-clock millis of the last save; clear resets it to 0 and isEventToRefresh checks it.
     */
    private static final String TIMESTAMP_LAST_EVENT_UPDATE = "timestamp_last_event_update";
    /**
     * SystemClock.elapsedRealtime at save time, a mark counted from boot, so it can only be
     * compared with uptime from the same boot.
     */
    private static final String TIMESTAMP_TSB_OF_RESPONSE = "timestamp_tsb_response";
    /**
     * Wall-clock millis at save time, compared with the computed boot instant to tell whether the
     * mark above came from an earlier boot.
     */
    private static final String TIMESTAMP_WALL_OF_RESPONSE = "timestamp_wall_response";
    private static final String CHANGED_EVENT = "changed_event";
    private static final String RECENT_EVENT_IS_BRANDED = "recent_event_is_branded";
    /**
     * Latitude and longitude are stored as decimal text and parsed back with Double.parseDouble;
     * the time is stored as a long, where 0 means no position.
     */
    private static final String LAST_POSITION_LAT = "LAST_POSITION_LAT";
    private static final String LAST_POSITION_LON = "LAST_POSITION_LON";
    private static final String LAST_POSITION_TIME = "LAST_POSITION_TIME";

    private static final String LOG_TAG = EventPreference.class.getName();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EventPreference instance;
    /**
     * Parsed cache of the stored response; null means the next getter parses storage again, which
     * save and clear both force.
     */
    private EventResponse activeResponse;

    public static EventPreference getInstance() {
        if (instance == null) {
            instance = new EventPreference();
        }
        return instance;
    }

    /**
     * Reads the stored JSON and, on success, caches the parsed response; a missing key, malformed
     * JSON or a ResponseException yields null and leaves the cache unchanged.
     */
    private synchronized EventResponse initEventResponse(Context context) {
        String activeResponseString = getPref(context).readValue(getPrefsActiveName(), null);
        if (activeResponseString == null) {
            return null;
        }

        try {
            JSONObject activeResponseJson = new JSONObject(activeResponseString);
            activeResponse = new EventResponse(activeResponseJson, false);
        } catch (JSONException e) {
            return null;
        } catch (ResponseException e) {
            return null;
        }

        return activeResponse;
    }

    /**
     * Returns the cache when filled, otherwise parses storage; while nothing parseable is stored,
     * every call retries the read.
     */
    public synchronized EventResponse getEventResponse(Context context) {
        if (activeResponse != null) {
            return activeResponse;
        } else {
            return initEventResponse(context);
        }
    }

    /**
     * Same lookup, using the activity reported by ActivityUtil as the context.
     */
    public synchronized EventResponse getEventResponse() {
        return getEventResponse(ActivityUtil.getCurrentActivity());
    }

    /**
     * No stored event counts as not the main event.
     */
    public boolean isSelectedEventMainEvent(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) return false;
        return eventResponse.isMainEvent();
    }

    public boolean shouldLoadAllWP(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        return eventResponse != null && eventResponse.shouldLoadAllWP();
    }

    /**
     * A null response is ignored. The cache is dropped rather than set to the argument, so the
     * next read parses the string just written; the two time marks taken here anchor the later
     * server-time calculations.
     */
    public synchronized void saveEventResponse(EventResponse response, Context context) {
        if (response != null) {
            getPref(context).write(getPrefsActiveName(), response.getAsString());
            activeResponse = null;
            setCurrentTimeMillisForEventUpdate(context, System.currentTimeMillis());
            setTsbForEventResponse(context);
        }
    }

    /**
     * Removes the stored response and the last position and zeroes the update time; the elapsed
     * and wall-clock marks stay but are only read while an event exists.
     */
    public synchronized void clear(Context context) {
        getPref(context).remove(getPrefsActiveName());
        activeResponse = null;
        setCurrentTimeMillisForEventUpdate(context, 0);
        clearLastPosition(context);
    }

    /**
     * The decision comes from the inherited isToRefresh, applied to the last-save time, which
     * clear sets to 0.
     */
    public boolean isEventToRefresh(Context context) {
        return isToRefresh(context, TIMESTAMP_LAST_EVENT_UPDATE);
    }

    public void setCurrentTimeMillisForEventUpdate(Context context, long millis) {
        getPref(context).write(TIMESTAMP_LAST_EVENT_UPDATE, millis);
    }

    public boolean isNewSelectedEvent(Context context) {
        return getPref(context).readValue(CHANGED_EVENT, false);
    }

    public void setNewSelectedEvent(Context context, boolean newSelectedEvent) {
        getPref(context).write(CHANGED_EVENT, newSelectedEvent);
    }

    public boolean isEventBranded(Context context) {
        return getPref(context).readValue(RECENT_EVENT_IS_BRANDED, false);
    }

    public void setIsEventBranded(boolean isEventBranded, Context context) {
        getPref(context).write(RECENT_EVENT_IS_BRANDED, isEventBranded);
    }

    /**
     * Both values are taken together so that isTsbFromEarlierBoot can later tell whether the
     * elapsed mark still belongs to the current boot.
     */
    private void setTsbForEventResponse(Context context) {
        getPref(context).write(TIMESTAMP_TSB_OF_RESPONSE, SystemClock.elapsedRealtime());
        getPref(context).write(TIMESTAMP_WALL_OF_RESPONSE, System.currentTimeMillis());
    }

    /**
     * True when the mark is larger than the current uptime, or when the save time lies before the
     * boot instant (now minus uptime). Example: an uptime of 60,000 ms and a stored mark of
     * 900,000 means the device has rebooted since. With no save time stored, the default
     * Long.MAX_VALUE never lies before boot, so only the first test applies.
     */
    private boolean isTsbFromEarlierBoot(Context context, long tsb) {
        long savedAt = getPref(context).readValue(TIMESTAMP_WALL_OF_RESPONSE, Long.MAX_VALUE);
        long bootAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return tsb > SystemClock.elapsedRealtime() || savedAt < bootAt;
    }

    /**
     * With no mark stored, the current uptime is returned, so callers compute an elapsed time of
     * about 0 and use the response time unchanged.
     */
    private long getTsbOfEventResponse(Context context) {
        return getPref(context).readValue(TIMESTAMP_TSB_OF_RESPONSE, SystemClock.elapsedRealtime());
    }

    /**
     * A missing event counts as GPS disabled; the event is read through the current-activity
     * getter, not through a passed context.
     */
    public boolean isGPSDisabled() {
        EventPreference eventPref = EventPreference.getInstance();
        EventResponse eventResponse = eventPref.getEventResponse();
        return eventResponse == null || eventResponse.isGPSDisabled();
    }

    /**
     * A stored time of 0 (never set, or cleared) falls back to the event start point; otherwise a
     * Location is rebuilt from the stored values with a fixed 100 m accuracy and the original fix
     * time.
     */
    public Location getLastLocation(Context context) {
        long lastLocationTime = getLastPositionTime(context);
        if (lastLocationTime == 0) return getEventLocation(context);

        Location location = new Location("lastPosition");
        location.setLatitude(getLastPositionLat(context));
        location.setLongitude(getLastPositionLon(context));
        location.setAccuracy(100);
        location.setTime(lastLocationTime);
        return location;
    }

    /**
     * Start coordinates of the event, stamped with the current time and a fixed 100 m accuracy;
     * null when no event is stored.
     */
    public Location getEventLocation(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) return null;

        Location location = new Location("eventPosition");
        location.setLatitude(eventResponse.getEvstartlat());
        location.setLongitude(eventResponse.getEvstartlon());
        location.setAccuracy(100);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * A null location is skipped, so the previous position is kept.
     */
    public void setLastPosition(Context context, Location location) {
        if (location == null) return;

        setLastPositionLat(context, location.getLatitude());
        setLastPositionLon(context, location.getLongitude());
        setLastPositionTime(context, location.getTime());
    }

    public void clearLastPosition(Context context) {
        getPref(context).remove(LAST_POSITION_LAT);
        getPref(context).remove(LAST_POSITION_LON);
        getPref(context).remove(LAST_POSITION_TIME);
    }

    private void setLastPositionLat(Context context, double lastPositionLat) {
        getPref(context).write(LAST_POSITION_LAT, Double.valueOf(lastPositionLat).toString());
    }

    /**
     * A missing value reads as "0", i.e. latitude 0.0; getLastLocation avoids using it by checking
     * the stored time first.
     */
    private double getLastPositionLat(Context context) {
        return Double.parseDouble(getPref(context).readValue(LAST_POSITION_LAT, "0"));
    }

    private void setLastPositionLon(Context context, double lastPositionLon) {
        getPref(context).write(LAST_POSITION_LON, Double.valueOf(lastPositionLon).toString());
    }

    private double getLastPositionLon(Context context) {
        return Double.parseDouble(getPref(context).readValue(LAST_POSITION_LON, "0"));
    }

    private void setLastPositionTime(Context context, long lastPositionTime) {
        getPref(context).write(LAST_POSITION_TIME, lastPositionTime);
    }

    private long getLastPositionTime(Context context) {
        return getPref(context).readValue(LAST_POSITION_TIME, 0L);
    }

    public boolean recentEventNeedsWebSocket(Context context) {
        // null acceptable
        return recentEventNeedsWebSocket(getEventResponse(context));
    }

    public boolean recentEventNeedsWebSocket(EventResponse eventResponse) {
        // if at least one WebSocket-depending feature of the event is enabled, the user needs to connect to the WebSocket
        return (eventResponse != null &&
                 (eventResponse.getOpCallsAllowed()
                  || eventResponse.getChatsAllowed()
                  || eventResponse.isShowPlayers()
                 ));
    }

    boolean isOfflineModeAvailable(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        return eventResponse != null && eventResponse.isOfflineModeAvailable();
    }

    boolean isDownloadingOfflineDataAutomatically(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        return eventResponse != null && eventResponse.isDownloadingOfflineDataAutomatically();
    }

    /**
     * Returns null, not an empty list, when no event is stored.
     */
    public List<IndoorMap> getIndoorMaps(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) {
            return null;
        } else {
            return eventResponse.getIndoormaps();
        }
    }

    /**
     * Empty string when no event is stored.
     */
    public String getMapStyle(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) {
            return "";
        } else {
            return eventResponse.getMapStyle();
        }
    }

    /**
     * The event comes from the current-activity getter, not from this context; the context only
     * supplies the fallback label, and a null context yields an empty string. An empty custom name
     * also falls back to the string resource.
     */
    public String getPointsName(Context context) {
        if (context == null) {
            return "";
        }
        String points_name;
        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        if (eventResponse != null && !eventResponse.getCustomPoints().isEmpty()) {
            points_name = eventResponse.getCustomPoints();
        } else {
            points_name = context.getString(R.string.quest_points);
        }
        return points_name;
    }

    /**
     * Each getCustom method follows the same rule: an empty string for a null context, the event's
     * custom label when it is non-empty, otherwise the app's default string resource. The event is
     * passed in rather than read from the cache.
     */
    public String getCustomInfo(Context appContext, EventResponse eventResponse){
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomInfo().isEmpty())
            return eventResponse.getCustomInfo();
        else
            return appContext.getString(R.string.activity_title_briefing);
    }

    public String getCustomTasks(Context appContext, EventResponse eventResponse){
        if (appContext == null)
            return "";

        if (eventResponse != null  && !eventResponse.getCustomTasks().isEmpty())
            return eventResponse.getCustomTasks();
        else
            return appContext.getString(R.string.activity_title_questlist);
    }

    public String getCustomMap(Context appContext, EventResponse eventResponse){
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomMap().isEmpty())
            return eventResponse.getCustomMap();
        else
            return appContext.getString(R.string.activity_title_map);
    }

    public String getCustomHighScore(Context appContext, EventResponse eventResponse){
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomHighScore().isEmpty())
            return eventResponse.getCustomHighScore();
        else
            return appContext.getString(R.string.activity_title_highscore);
    }

    /**
     * Same fallback rule, with quest_aktiv as the default.
     */
    public String getCustomTaskCheckIn(Context appContext, EventResponse eventResponse) {
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomTaskCheckIn().isEmpty())
            return eventResponse.getCustomTaskCheckIn();
        else
            return appContext.getString(R.string.quest_aktiv);
    }

    public String getCustomTaskSolve(Context appContext, EventResponse eventResponse) {
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomTaskSolve().isEmpty())
            return eventResponse.getCustomTaskSolve();
        else
            return appContext.getString(R.string.quest_solve);
    }

    /**
     * Same fallback rule, with quest_after_answer as the default.
     */
    public String getCustomTaskAAC(Context appContext, EventResponse eventResponse) {
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomTaskAAC().isEmpty())
            return eventResponse.getCustomTaskAAC();
        else
            return appContext.getString(R.string.quest_after_answer);
    }

    public String getCustomTaskPass(Context appContext, EventResponse eventResponse) {
        if (appContext == null)
            return "";

        if (eventResponse != null && !eventResponse.getCustomTaskPass().isEmpty())
            return eventResponse.getCustomTaskPass();
        else
            return appContext.getString(R.string.quest_pass);
    }

    /**
     * Null when no event is stored.
     */
    public List<Sound> getSound(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) {
            return null;
        } else {
            return eventResponse.getSound();
        }
    }

    /**
     * get the time of the server + the time that had elapsed till now (since the event-response arrived)
     * @return the time in millis, the local time if there's no event
     */
    public long getCurrentServerTimeStamp(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) {
            return System.currentTimeMillis();
        }
        long tsbOfEventResponse = getTsbOfEventResponse(context);
        // A non-positive mark, or one from an earlier boot, is treated as "server time unknown".
        if (tsbOfEventResponse <= 0 || isTsbFromEarlierBoot(context, tsbOfEventResponse)) {
            // server time is unknown
            return System.currentTimeMillis();
        }

        // Example: the response carried server time 12:00:00.000 and the mark was 10,000 ms of
        // uptime; at an uptime of 70,000 ms this returns 12:01:00.000.
        long timeSpend = SystemClock.elapsedRealtime() - tsbOfEventResponse;
        return timeSpend + eventResponse.getTimeOfResponse().getTime();
    }

    /**
     * get the time of the server
     * @return Date if the server time is unknown, the local time
     * if the currentServerTime is unknown it will take the local time from the
     * android system but it has no  influence on the functionality
     */
    public Date getCurrentServerTime(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null)
        {
            return new Date();
        }

        // Same derivation as getCurrentServerTimeStamp, but returned as a Date, and the fallback
        // uses the event's time zone instead of plain local time.
        long tsbOfEventResponse = getTsbOfEventResponse(context);
        if (tsbOfEventResponse <= 0 || isTsbFromEarlierBoot(context, tsbOfEventResponse)) {
            // server time is unknown, try with timezone if it is known
            return getDateForTimezone(eventResponse.getTimezone());
        }

        long timeSpend = SystemClock.elapsedRealtime() - tsbOfEventResponse;
        return new Date(timeSpend + eventResponse.getTimeOfResponse().getTime());
    }

    /**
     * Formatted in the device's default time zone, with 24-hour hours.
     */
    public String getCurrentServerTimeAsString(Context context)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        Date serverTime = EventPreference.getInstance().getCurrentServerTime(context);
        if(serverTime == null)
        {
            serverTime = new Date();
        }

        return simpleDateFormat.format(serverTime);
    }

    /**
     * Outside test mode, the event is active only while server time lies between start and end
     * inclusive; in test mode it is always active. Example: start 10:00, end 12:00, server time
     * 12:00:00.001 gives inactive. The flag is set on the in-memory object only, so the next save
     * or clear discards it.
     */
    public boolean setEventActivOrInactiveIfTimeHasCome(Context context) {
        EventResponse current = getEventResponse(context);
        if(current == null)  return false;


        Date currentServerTime = getCurrentServerTime(context);

        if( ! current.isInTestMode() && (currentServerTime.getTime() < current.getEventStartTime().getTime()
                || currentServerTime.getTime() > current.getEventEndTime().getTime()))
        {
            current.setActive(false);
        }
        else
        {
            current.setActive(true);
        }

        // Applies the flag to the instance the no-argument getter returns; when the cache was
        // filled above, this is the same object.
        EventPreference.getInstance().getEventResponse().setActive(current.isActive());

        return current.isActive();
    }


    /**
     * Force test mode always shows the dialog; plain test mode shows it only before the start or
     * after the end.
     */
    public boolean shouldShowDemoDialog(Context context) {
        EventResponse eventResponse = getEventResponse(context);
        if (eventResponse == null) {
            return false; // better NO dialog
        } else if (eventResponse.isForceTestMode()) {
            return true;
        } else {
            return eventResponse.isInTestMode() && (!eventStarted(context) || eventEnded(context));
        }
    }

    /**
     * The start instant itself already counts as started (>=).
     */
    public boolean eventStarted(Context context) {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return false;
        }
        long time = getInstance().getCurrentServerTime(context).getTime();
        return time >= eventResponse.getEventStartTime().getTime();
    }

    /**
     * Milliseconds left until the start by server time, or 0 once the event has started or when no
     * event exists.
     */
    public long getTimeTillEventStart(Context context) {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return 0;
        }
        if (eventStarted(context)) {
            return 0;
        }

        long time = getInstance().getCurrentServerTime(context).getTime();
        return eventResponse.getEventStartTime().getTime() - time;
    }

    /**
     * The end instant itself does not yet count as ended (strict >).
     */
    public boolean eventEnded(Context context) {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return false;
        }
        long time = getCurrentServerTime(context).getTime();
        return time > eventResponse.getEventEndTime().getTime();
    }

    /**
     * Milliseconds left until the end by server time, or 0 once the event has ended or when no
     * event exists.
     */
    public long getTimeTillEventEnd(Context context) {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return 0;
        }
        if (eventEnded(context)) {
            return 0;
        }
        long time = getInstance().getCurrentServerTime(context).getTime();
        return eventResponse.getEventEndTime().getTime() - time;

    }

    /**
     * The absolute end time in millis, but 0 once the event has ended or when no event exists.
     */
    public long getEventEndTime(Context context) {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return 0;
        }
        if (eventEnded(context)) {
            return 0;
        }
        return eventResponse.getEventEndTime().getTime();
    }

    /**
     * Planned duration, end minus start, independent of the current time; for example, 10:00 to
     * 12:30 gives 9,000,000.
     */
    public long getEventTimeInMillis(Context context)
    {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return 0;
        }

        long startTime = eventResponse.getEventStartTime().getTime();
        long endTime = eventResponse.getEventEndTime().getTime();

        return endTime - startTime;
    }

    /**
     * Formats the current instant as wall-clock text in the given zone and parses that text back
     * in the device's default zone, producing a Date whose local rendering shows the zone's wall
     * time. Example: on a device set to UTC, with a zone two hours ahead, 10:00 UTC becomes a Date
     * at 12:00 UTC. TimeZone.getTimeZone treats an unknown zone ID as GMT.
     */
    private Date getDateForTimezone(String timeZone) {
        if (timeZone == null) {
            return new Date();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date result = new Date();
        try {
            result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdf.format(result));
        } catch (ParseException e) {
            result = new Date();
        }
        return result;
    }

    /**
     * Either test flag counts as test mode.
     */
    public boolean isInTestMode(Context context) {
        EventResponse eventResponse = getInstance().getEventResponse(context);
        if (eventResponse == null) {
            return false;
        }
        return eventResponse.isForceTestMode() || eventResponse.isInTestMode();
    }

    @Override
    public String getPrefsName() {
        return PREFS_NAME;
    }

    @Override
    public String getPrefsActiveName() {
        return ACTIVE_PREFS_NAME;
    }

}
