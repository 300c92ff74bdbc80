/*
 * A queued server request: a ServerUrlMapper use case with a string parameter map, plus a send
 * counter, a queue id and an event id that stay -1 until set. Models sort by queue id,
 * containsWaypoint matches a waypoint by its "waypointID" parameter, and isFile reports a
 * "filename" parameter.
 */
package com.caltelin.tabgame.model;

import android.support.annotation.NonNull;

import com.caltelin.tabgame.system.ServerUrlMapper;

import java.util.Map;

public class JsonClientQueueModel implements Comparable<JsonClientQueueModel> {

    private final String KEY_FILENAME = "filename";
    /**
     * Starts at 0 and changes only through setSendCount.
     */
    private int sendCount = 0;
    private ServerUrlMapper.UseCase useCase;
    private Map<String, String> params;
    private static final String KEY_WAIPOINT_ID = "waypointID";
    private int id = -1;
    private boolean isFile = false;
    private int event_id = -1;

    public JsonClientQueueModel(ServerUrlMapper.UseCase useCase, Map<String, String> params) {
        this.params = params;
        this.useCase = useCase;
    }

    public JsonClientQueueModel(int eventID, ServerUrlMapper.UseCase useCase, Map<String, String> params) {
        this(useCase, params);
        setEventID(eventID);
    }

    public int getEventID() {
        return event_id;
    }

    public void setEventID(int event_id) {
        this.event_id = event_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public ServerUrlMapper.UseCase getUseCase() {
        return this.useCase;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public boolean isFile() {
        // A null map counts as no file instead of throwing.
        if (params != null) {
            return params.containsKey(KEY_FILENAME);
        } else {
            return false;
        }
    }

    /**
     * Returns false for a null waypoint; unlike isFile, it needs a non-null params map. The id is
     * compared as text, so id 7 matches "7" but not "07".
     */
    public boolean containsWaypoint(WaypointDB waypointDB) {
        // is there a waypoint give?
        if (waypointDB == null) {
            // no
            return false;
        }

        // yes

        // model contains waypoint id?
        if (params.containsKey(KEY_WAIPOINT_ID)) {
            // yes
            String strWaypointId = params.get(KEY_WAIPOINT_ID);

            if (waypointDB.getWaypointId().toString().equals(strWaypointId)) {
                // its the model we are looking for
                return true;
            }
        }
        // its not the model
        return false;
    }

    @Override
    public int compareTo(@NonNull JsonClientQueueModel jsonClientQueueModel) {
        // Sorts by ascending id: ids 3 and 5 give -2, and unassigned -1 ids come first.
        return this.getId() - jsonClientQueueModel.getId();
    }

    @Override
    public String toString() {
        // Null parts are left out, so a model with neither part prints "QueueModel []".
        StringBuilder builder = new StringBuilder();
        builder.append("QueueModel [");
        if (useCase != null) {
            builder.append("useCase=");
            builder.append(useCase);
            builder.append(", ");
        }
        if (params != null) {
            builder.append("params=");
            builder.append(params);
        }
        builder.append("]");
        return builder.toString();
    }
}
