/*
 * Parses a check-in success response into a checked-in flag and a status id, and reports test mode
 * when the status id is 1 or 2.
 */
package com.caltelin.tabgame.response;

import android.util.Log;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

/**
 * Response received after a check-in.
 */
public class CheckInResponse extends SuccessResponse {

    private static final String LOG_TAG = "com.caltelin.tabgame.response.CheckInResponse";

    private int status_id = 3; // Checked in, in game mode

    private boolean checkedIn = false;

    public CheckInResponse(JSONObject jsonObject) throws ResponseException {
        super(jsonObject);

        try {
            // A missing or null "checkedIn" makes getBoolean return null and the unboxing then
            // throws, so the catch treats such replies as checked in.
            this.checkedIn = getBoolean(getDataElement(), "checkedIn");
        } catch (Exception ex) {
            Log.w(LOG_TAG, "using server with old interface - before 2015_01");
            this.checkedIn = true;
        }

        try {
            // Same pattern: any failure reading "status_id", including unboxing a null, falls back
            // to 3.
            this.status_id = getInt(getDataElement(), "status_id");
        } catch (Exception ex) {
            Log.w(LOG_TAG, "using server with old interface - before 2015_01");
            this.status_id = 3;
        }

    }

    public int getStatusId() {
        return status_id;
    }

    public boolean getCheckedIn() {
        return checkedIn;
    }

    /**
     * E.g. status 3, the fallback value, is not test mode.
     */
    public boolean isInTestMode() {
        return this.status_id == 1 || this.status_id == 2;
    }
}
