package com.caltelin.tabgame.response;

import android.util.Log;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for a response which tells whether the team name may be changed,
 * read from <code>data.may_change_name</code>
 */
public abstract class TeamRenamableResponse extends SuccessResponse {

    private final String LOG_TAG = TeamRenamableResponse.class.getSimpleName();
    private Boolean may_change_name = false;

    public TeamRenamableResponse(JSONObject jsonResponse) throws ResponseException {
        super(jsonResponse);
        // Defaults to false when the flag is absent from the data element.
        may_change_name = getBoolean(getDataElement(), "may_change_name", false);
    }

    public Boolean getMayChangeName() {
        // A null passed to setMayChangeName reads as false.
        return may_change_name == null ? false : may_change_name;
    }

    /**
     * set the may change name parameter in the <code>data</code>
     * object.
     *
     * @param may_change_name true, if can change the teamname
     */
    public void setMayChangeName(Boolean may_change_name) {
        // Both the field and the data object are updated, so code that reads the data element sees
        // the same value.
        this.may_change_name = may_change_name;
        try {
            getDataElement().put("may_change_name", may_change_name);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

}
