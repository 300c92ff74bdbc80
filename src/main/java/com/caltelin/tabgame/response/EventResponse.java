/*
 * Turns one event object from a server JSON reply into fields that the rest of the app reads
 * through getters. The constructor does all the work in a fixed order. It picks the event object
 * and reads the plain values, then parses the start and end dates and reads the position-tracking
 * tuning values, falling back to Constants. It then derives the server time, builds the indoor
 * maps, registers iBeacons with IBeaconManager and collects sounds. Optional blocks sit in their
 * own try/catch, so a bad or absent part falls back to a default instead of failing the whole
 * response. Apart from setActive, no method changes a field after construction.
 */
package com.caltelin.tabgame.response;

import android.util.Log;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.ibeacon.dataService.model.BlBluloc;
import com.caltelin.tabgame.model.IndoorFloor;
import com.caltelin.tabgame.model.IndoorMap;
import com.caltelin.tabgame.model.Sound;
import com.caltelin.tabgame.system.ActivityUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON lookups used here (getString, getInt, getBoolean, getLong, getChild, getArray,
 * getDataElement) come from TeamRenamableResponse, whose constructor also receives the raw object.
 */
public class EventResponse extends TeamRenamableResponse {
    private final static String LOG_TAG = EventResponse.class.getCanonicalName();

    private final String id_event;
    private final String evnamedt;
    private final String evcommentdt;
    private final String finishText;
    private final String evdatum;
    private final String evstart;
    private final String evende;
    private final int branding_id;
    /**
     * Filled from convertGpsStringToDouble, which returns a primitive, so these two Doubles are
     * never null; an absent coordinate becomes -1.
     */
    private final Double evstartlat;
    private final Double evstartlon;
    private final int evversion;
    private final String evnotfallbild;
    private final String review;
    private final String evenddatum;
    private final boolean showPlayers;
    private final boolean show_points;
    private final boolean use_player_names;
    private final int max_players;
    private final int eventmanager_id;
    private final int event_stati_id;
    private final String bname;
    private final String baseUrl;
    /**
     * The only field with a setter, so it can differ from what the server sent.
     */
    private boolean active;
    private boolean paused;
    private boolean is_branded;
    private boolean is_main_event;
    private boolean may_add_participants;
    private boolean opcalls_allowed;
    private boolean chats_allowed;
    private boolean chats_can_be_edited;
    private boolean auto_checkin;
    private boolean gallery_allowed;
    /**
     * Values 1 and 2 mean test mode in isInTestMode; the constructor uses 3 when the key is
     * missing.
     */
    private int status_id;
    /**
     * Built from the date and time strings of the reply; if either parse fails, both are replaced
     * with the construction time.
     */
    private Date eventStartTime;
    private Date eventEndTime;
    /**
     * These start from Constants and are overwritten in the constructor, which falls back to the
     * same constant for each key that cannot be read.
     */
    private int pos_measure_min_time = Constants.POS_MEASURE_MIN_TIME;
    private float pos_measure_min_dst = Constants.POS_MEASURE_MIN_DST;
    private int pos_send_good_conn_count = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_GOOD_COUNT;
    private int pos_send_good_conn_time = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_GOOD_TIME;
    private int pos_send_bad_conn_count = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_BAD_COUNT;
    private int pos_send_bad_conn_time = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_BAD_TIME;
    private float pos_send_min_accuracy = Constants.POSITION_SEND_MIN_ACCURACY;
    private boolean use_offline;
    private boolean use_offline_auto;
    private boolean force_server_sync;
    private boolean disabled_gps;
    private boolean disabled_map;
    private String timezone;
    private String current_server_time;
    /**
     * Kept in step with current_server_time: the fallback path rebuilds the string from this date,
     * so both describe the same moment.
     */
    private Date current_server_time_date;
    private String lastCSTime;
    private String customPoints;
    private String customInfo;
    private String customTasks;
    private String customMap;
    private String customHighScore;
    private String customTaskCheckIn;
    private String customTaskSolve;
    private String customTaskAAC;
    private String customTaskPass;
    private boolean forceTestMode;
    private List<IndoorMap> indoormaps;
    private boolean has_indoormaps;
    private String mapStyle;
    private List<Sound> sound;
    private boolean has_sound;

    /**
     * Stays 0 when the reply has no reset timestamp.
     */
    private long last_event_reset_timestamp;
    private boolean shouldLoadAllWP;

    private static final long LAST_RESET_TIMESTAMP_DEFAULT = 0;

    public EventResponse(JSONObject object, boolean alreadyData) throws ResponseException {
        super(object);
        has_sound = false;
        last_event_reset_timestamp = LAST_RESET_TIMESTAMP_DEFAULT;

        // This check runs after super(object), so the superclass has already been handed the null
        // object.
        if (object == null) {
            throw new ResponseException("Missing element 'person' in response");
        }

        JSONObject data;
        // With alreadyData true the object is the event itself; otherwise the event sits under its
        // "data" key, which is how EventResponseFactory calls it.
        if (alreadyData) {
            data = object;
        } else {
            data = getChild(object, "data");
        }

        is_main_event = getBoolean(data, "is_main_event", true);
        shouldLoadAllWP = getBoolean(data, "load_all_wp", true);

        id_event = getString(data, "id_event");
        evnamedt = getString(data, "evnamedt");
        evcommentdt = getString(data, "evcommentdt");
        finishText = getString(data, "finish_text", "");
        evdatum = getString(data, "evdatum");
        evstart = getString(data, "evstart");
        evende = getString(data, "evende");
        branding_id = getInt(data, "branding_id");
        evstartlat = convertGpsStringToDouble(getString(data, "evstartlat"));
        evstartlon = convertGpsStringToDouble(getString(data, "evstartlon"));
        evversion = getInt(data, "evversion");
        evnotfallbild = getString(data, "evnotfallbild");
        review = getString(data, "review");
        evenddatum = getString(data, "evenddatum");
        showPlayers = getBoolean(data, "showPlayers");
        show_points = getBoolean(data, "show_points");
        use_player_names = getBoolean(data, "use_player_names");
        max_players = getInt(data, "max_players");
        eventmanager_id = getInt(data, "eventmanager_id");
        event_stati_id = getInt(data, "event_stati_id");
        bname = getString(data, "bname");
        baseUrl = getString(data, "baseUrl");
        active = getBoolean(data, "active");
        paused = getBoolean(data, "is_paused", false);
        is_branded = getBoolean(data, "is_branded", false);
        may_add_participants = getBoolean(data, "may_add_participants", false);
        opcalls_allowed = getBoolean(data, "opcalls_allowed", false);
        chats_allowed = getBoolean(data, "chats_allowed", false);
        chats_can_be_edited = getBoolean(data, "chat_team_creation_allowed", false);
        gallery_allowed = getBoolean(data, "gallery_allowed", false);
        auto_checkin = getBoolean(data, "auto_checkin", false);
        // The default of 3 is outside the test-mode range, so an event without a status counts as
        // not in test mode.
        status_id = getInt(data, "status_id", 3);
        last_event_reset_timestamp = getLong(data, "last_event_reset_timestamp", LAST_RESET_TIMESTAMP_DEFAULT);

        try {
            // The pattern has no zone, so both strings are read in the device's default time zone,
            // e.g. "2020-05-01" + " " + "09:30:00".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            eventStartTime = df.parse(evdatum + " " + evstart);
            eventEndTime = df.parse(evenddatum + " " + evende);
        }
        catch (Exception e) {
            // Start and end both become "now", so start-to-end checks see an event of almost zero
            // length rather than failing.
            eventStartTime = new Date();
            eventEndTime = new Date();
            Log.e(LOG_TAG, "", e);
        }

        pos_measure_min_time = getInt(data, "pos_measure_min_time", Constants.POS_MEASURE_MIN_TIME);
        // Each value has its own try, so one unreadable key resets only that value and leaves the
        // others as read.
        try {
            pos_measure_min_dst = getInt(data, "pos_measure_min_dst");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            pos_measure_min_dst = Constants.POS_MEASURE_MIN_DST;
        }
        try {
            pos_send_good_conn_count = getInt(data, "pos_send_good_conn_count");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            pos_send_good_conn_count = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_GOOD_COUNT;
        }
        try {
            pos_send_good_conn_time = getInt(data, "pos_send_good_conn_time");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            pos_send_good_conn_time = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_GOOD_TIME;
        }
        try {
            pos_send_bad_conn_count = getInt(data, "pos_send_bad_conn_count");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            pos_send_bad_conn_count = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_BAD_COUNT;
        }
        try {
            pos_send_bad_conn_time = getInt(data, "pos_send_bad_conn_time");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            pos_send_bad_conn_time = Constants.POSITION_SEND_MIN_INTERVAL_CONNECTION_BAD_TIME;
        }
        try {
            pos_send_min_accuracy = getInt(data, "pos_send_min_accuracy");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            pos_send_min_accuracy = Constants.POSITION_SEND_MIN_ACCURACY;
        }

        use_offline = getBoolean(data, "use_offline", false);
        use_offline_auto = getBoolean(data, "use_offline_auto", false);
        force_server_sync = getBoolean(data, "force_server_sync", false);
        disabled_gps = getBoolean(data, "disable_gps", false);
        disabled_map = getBoolean(data, "disable_map", false);
        try {
            timezone = getString(data, "timezone");
            // A null timezone becomes "UTC", so the fallback below always has a zone ID to work
            // with.
            timezone = (timezone == null) ? "UTC" : timezone;
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            timezone = "UTC";
        }
        try {
            // The server string is parsed in the device's default zone, the same way as the start
            // and end times.
            current_server_time = getString(data, "current_time");
            current_server_time_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(current_server_time);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2014_11.");
            // Without a readable server time, the wall-clock time in the event's zone is produced
            // instead. Example: it is 10:00 UTC, the event zone is two hours ahead and the device
            // runs on UTC. Formatting gives "12:00:00", and parsing that back in the device zone
            // yields a Date that reads 12:00. An unknown zone ID makes TimeZone fall back to GMT.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
            Date now = new Date();
            try {
                current_server_time_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateFormat.format(now));
            }
            catch (ParseException pe) {
                Log.w(LOG_TAG, "could not parse date: " + now.toString(), pe);
                current_server_time_date = new Date();
            }
            // Regenerating the string from the date keeps getTimeStringOfResponse and
            // getTimeOfResponse consistent.
            current_server_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(current_server_time_date);
        }

        lastCSTime = getString(data, "lastCSTime", "");
        customPoints = getString(data, "custom_points_name", "");
        customInfo = getString(data, "lbl_app_info", "");
        customTasks = getString(data, "lbl_app_task", "");
        customMap = getString(data, "lbl_app_map", "");
        customHighScore = getString(data, "lbl_app_highscore", "");

        customTaskCheckIn = getString(data, "lbl_app_task_checkin", "");
        customTaskSolve = getString(data, "lbl_app_task_solve", "");
        customTaskAAC = getString(data, "lbl_app_task_aac", "");
        customTaskPass = getString(data, "lbl_app_task_pass", "");

        forceTestMode = getBoolean(data, "force_testmode", false);
        // Indoor maps: each array entry holds an "indoorMap" object with name, comment and
        // explode, plus an "indoorFloors" array.
        try {
            if (indoormaps != null) {
                indoormaps.clear();
            }
            indoormaps = new LinkedList<IndoorMap>();
            // The array is read from getDataElement(), not from the local data object chosen
            // above.
            JSONArray maps = getArray(getDataElement(), "indoormaps");
            if (maps != null) {
                for (int index = 0; index < maps.length(); index++) {
                    JSONArray floors = ((JSONObject) maps.get(index)).getJSONArray("indoorFloors");
                    JSONObject map = ((JSONObject) maps.get(index)).getJSONObject("indoorMap");
                    String name = map.getString("name");
                    String description = map.getString("comment");
                    boolean explode = map.getBoolean("explode");

                    List<IndoorFloor> floorList = new LinkedList<IndoorFloor>();
                    if (floors != null) {
                        int floorAmount = floors.length();
                        for (int floorIndex = 0; floorIndex < floorAmount; floorIndex++) {
                            JSONObject floor = (JSONObject) floors.get(floorIndex);
                            // A floor is skipped unless all seven keys are present and non-null,
                            // so partial floors never reach IndoorFloor.
                            if (!floor.isNull("floor_id") && !floor.isNull("lat1") && !floor.isNull("lng1") &&
                                    !floor.isNull("lat2") && !floor.isNull("lng2") && !floor.isNull("floor") &&
                                    !floor.isNull("file")) {
                                int id = floor.getInt("floor_id");
                                double lat0 = floor.getDouble("lat1");
                                double lng0 = floor.getDouble("lng1");
                                double lat1 = floor.getDouble("lat2");
                                double lng1 = floor.getDouble("lng2");
                                int level = floor.getInt("floor");
                                String floorName;
                                try {
                                    floorName = floor.getString("floor_name");
                                }
                                catch (Exception e) {
                                    Log.w(LOG_TAG, "using server with old interface - before sprint 2016_01.");
                                    // A missing floor name falls back to the level number as text,
                                    // e.g. level 2 becomes "2".
                                    floorName = String.valueOf(level);
                                }
                                // Absent opacity means fully opaque (1.0) and absent rotation
                                // means 0.
                                double opacity = floor.isNull("opacity") ? 1.0 : floor.getDouble("opacity");
                                double rotation = floor.isNull("rotation") ? 0 : floor.getDouble("rotation");
                                String file = floor.getString("file");
                                floorList.add(new IndoorFloor(id, lat0, lng0, lat1, lng1, level, floorName, file, opacity, rotation));
                            }
                        }
                        // Floors are ordered by IndoorFloor's own comparison before the map is
                        // built.
                        Collections.sort(floorList);
                    }
                    // Maps without a usable floor are dropped, but the index stays the JSON
                    // position. If entry 1 has no floors, the kept maps carry indices 0 and 2.
                    if (!floorList.isEmpty()) {
                        indoormaps.add(new IndoorMap(Integer.valueOf(index), name, description, explode, floorList));
                    }
                }
            }
            has_indoormaps = !indoormaps.isEmpty();
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Could not read indoormaps");
            has_indoormaps = false;
            indoormaps = new LinkedList<IndoorMap>();
        }

        try {
            // Beacons are read from the same data element as the indoor maps.
            JSONArray ibeacons = getArray(getDataElement(), "ibeacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                for (int index = 0; index < ibeacons.length(); index++) {
                    JSONObject beacon = ibeacons.getJSONObject(index);
                    // Entries missing any of id, proxuuid, majorId or minorId are ignored without
                    // error.
                    if (beacon != null && !beacon.isNull("id") && !beacon.isNull("proxuuid") &&
                            !beacon.isNull("majorId") && !beacon.isNull("minorId")) {
                        BlBluloc bluloc = new BlBluloc();
                        bluloc.setId(beacon.getInt("id"));
                        bluloc.setUuid(beacon.getString("proxuuid"));
                        bluloc.setMajorId(beacon.getLong("majorId"));
                        bluloc.setMinorId(beacon.getLong("minorId"));

                        // Coordinates are set only as a pair, and floor and floor_id likewise, so
                        // a beacon never gets half a position.
                        if (!beacon.isNull("lat") && !beacon.isNull("lng")) {
                            bluloc.setLat(beacon.getDouble("lat"));
                            bluloc.setLng(beacon.getDouble("lng"));
                        }
                        if (!beacon.isNull("floor") && !beacon.isNull("floor_id")) {
                            bluloc.setFloorId(beacon.getInt("floor_id"));
                            bluloc.setFloor(beacon.getInt("floor"));
                        }

                        // Registration is a side effect on the shared IBeaconManager during
                        // construction and needs a current activity. Beacons added before a later
                        // exception stay registered.
                        IBeaconManager.getInstance(ActivityUtil.getCurrentActivity()).addBluLoc(bluloc);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2016_08");
            // nothing to do (needed for downwards compatibility)
        }

        try {
            // An absent map style becomes the empty string.
            mapStyle = getString(data, "mapstyle", "");
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2017_10.");
            mapStyle = "";
        }

        try {
            // Sounds: the "sound" child is an object whose keys are event ids and whose values are
            // hashes.
            if (sound != null) {
                sound.clear();
            }
            sound = new LinkedList<Sound>();
            JSONObject validSounds = getChild(data, "sound");
            if (validSounds != null) {
                if (validSounds.length() > 0) {
                    // has_sound is set before the values are read; if reading one fails, the catch
                    // resets it to false and empties the list.
                    has_sound = true;
                }
                // The list follows the key order of the JSONObject's iterator, which is not
                // guaranteed to match the text order.
                Iterator<String> iterator = validSounds.keys();
                while (iterator.hasNext()) {
                    String eventId = iterator.next();
                    String hash = validSounds.getString(eventId);
                    sound.add(new Sound(eventId, hash));
                }
            }
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "using server with old interface - before sprint 2015_06");
            has_sound = false;
            sound = new LinkedList<Sound>();
        }
    }

    /**
     * Converts a coordinate written as hemisphere letter plus degrees, a space, then minutes into
     * signed decimal degrees. It returns -1 for null, "", "null" or input without a
     * space-separated minutes part. A non-numeric degree or minute part throws
     * NumberFormatException out of the constructor.
     */
    public static double convertGpsStringToDouble(String gpsData) {
        double ret = -1;
        if (gpsData != null && !gpsData.equals("") && !gpsData.equals("null")) {
            String parts[] = gpsData.split(" ");
            if (parts.length >= 2) {
                // S and W give a negative sign; any other first character is treated as positive.
                int sign = parts[0].charAt(0) == 'S' ? -1 : 1;
                sign = parts[0].charAt(0) == 'W' ? -1 : sign;
                double deg = Double.parseDouble(parts[0].substring(1));
                double min = Double.parseDouble(parts[1]);

                // Example: "N48 30.5" gives (48 + 30.5/60) * 1 = 48.5083, and "W12 15" gives (12 +
                // 0.25) * -1 = -12.25.
                ret = (deg + min / 60) * sign;
            }
        }
        return ret;
    }


    /**
     * Returns a boxed Boolean auto-boxed from the primitive field, so it is never null; the field
     * defaults to true when the key is missing.
     */
    public Boolean isMainEvent() {
        return is_main_event;
    }

    public boolean shouldLoadAllWP() {
        return shouldLoadAllWP;
    }

    public String getId_event() {
        return id_event;
    }

    public String getName() {
        return evnamedt;
    }

    public String getEvcommentdt() {
        return evcommentdt;
    }

    public String getFinishText() {
        return finishText;
    }

    public String getEvdatum() {
        return evdatum;
    }

    public String getEvenddatum() {
        return evenddatum;
    }

    public String getEvstart() {
        return evstart;
    }

    public String getEvende() {
        return evende;
    }

    public int getBranding_id() {
        return branding_id;
    }

    public Double getEvstartlat() {
        return evstartlat;
    }

    public Double getEvstartlon() {
        return evstartlon;
    }

    public int getEvversion() {
        return evversion;
    }

    public String getEvnotfallbild() {
        return evnotfallbild;
    }

    public String getReview() {
        return review;
    }

    public boolean isShowPlayers() {
        return showPlayers;
    }

    public boolean isUse_player_names() {
        return use_player_names;
    }

    public int getMax_players() {
        return max_players;
    }

    public boolean isChats_allowed() {
        return chats_allowed;
    }

    public int getEventmanager_id() {
        return eventmanager_id;
    }

    public int getEvent_stati_id() {
        return event_stati_id;
    }

    public String getBname() {
        return bname;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True for a live event or for status 1 or 2, regardless of the active flag.
     */
    public boolean isActiveOrInTestMode() {
        return isActive() || isInTestMode();
    }

    /**
     * Changes only this object; the server's status_id and test-mode result are unaffected.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isShow_points() {
        return show_points;
    }

    public boolean isBranded() {
        return is_branded;
    }

    public Boolean getMayAddParticipants() {
        return may_add_participants;
    }

    public Boolean getOpCallsAllowed() {
        return opcalls_allowed;
    }

    public Boolean getChatsAllowed() {
        return chats_allowed;
    }

    public Boolean getChatsCanBeEdited() {
        return chats_can_be_edited;
    }

    public boolean getAutoCheckin() {
        return auto_checkin;
    }

    public boolean isGallery_allowed() {
        return gallery_allowed;
    }

    public int getStatusId() {
        return status_id;
    }

    public boolean isInTestMode() {
        // Test mode depends only on status_id, not on the force_testmode flag kept in
        // forceTestMode.
        return status_id == 1 || status_id == 2;
    }

    public long getLastEventResetTimestamp() {
        return last_event_reset_timestamp;
    }

    public int getPosMeasureMinTime() {
        return pos_measure_min_time;
    }

    public float getPosMeasureMinDst() {
        return pos_measure_min_dst;
    }

    public int getPosSendGoodConnCount() {
        return pos_send_good_conn_count;
    }

    public int getPosSendGoodConnTime() {
        return pos_send_good_conn_time;
    }

    public int getPosSendBadConnCount() {
        return pos_send_bad_conn_count;
    }

    public int getPosSendBadConnTime() {
        return pos_send_bad_conn_time;
    }

    public float getPosSendMinAccuracy() {
        return pos_send_min_accuracy;
    }

    public boolean isOfflineModeAvailable() {
        return use_offline;
    }

    public boolean isDownloadingOfflineDataAutomatically() {
        return use_offline_auto;
    }

    public boolean forceToSyncWithServer() {
        return force_server_sync;
    }

    public boolean isGPSDisabled() {
        return disabled_gps;
    }

    public boolean isMapDisabled() {
        return disabled_map;
    }

    /**
     * Either the server's own time or, in the fallback, the derived wall-clock time of the event
     * zone.
     */
    public Date getTimeOfResponse() {
        return current_server_time_date;
    }

    public String getTimeStringOfResponse() {
        return current_server_time;
    }

    public Date getEventStartTime() {
        return eventStartTime;
    }

    public Date getEventEndTime() {
        return eventEndTime;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLastCSTime() {
        return lastCSTime;
    }

    public String getCustomPoints() {
        return customPoints;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public String getCustomTasks() {
        return customTasks;
    }

    public String getCustomMap() {
        return customMap;
    }

    public String getCustomHighScore() {
        return customHighScore;
    }

    public String getCustomTaskCheckIn() {
        return customTaskCheckIn;
    }

    public String getCustomTaskSolve() {
        return customTaskSolve;
    }

    public String getCustomTaskAAC() {
        return customTaskAAC;
    }

    public String getCustomTaskPass() {
        return customTaskPass;
    }

    public boolean isForceTestMode() {
        return forceTestMode;
    }

    public boolean hasIndoorMaps() {
        return has_indoormaps;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by every holder of
     * this response.
     */
    public List<IndoorMap> getIndoormaps() {
        return indoormaps;
    }

    public String getMapStyle() {
        return mapStyle;
    }

    public boolean hasSound() {
        return has_sound;
    }

    /**
     * Returns the internal list itself; it is empty, never null, when the reply has no sounds.
     */
    public List<Sound> getSound() {
        return sound;
    }
}
