/*
 * Base for replies the server marks as successful. Its constructor requires a string message and a
 * data object and throws ResponseException when either is absent; subclasses then read their own
 * fields from getDataElement.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SuccessResponse extends AbstractResponse {

    private final String message;

    private final JSONObject data;

    protected SuccessResponse(JSONObject jsonResponse) throws ResponseException {
        super(jsonResponse);

        try {
            this.message = jsonResponse.getString("message");
        } catch (JSONException e) {
            throw new ResponseException("Unable to parse json response", e);
        }

        // Subclass constructors call getDataElement right after super, so rejecting a null data
        // here keeps them from starting with nothing to read.
        this.data = getChild(jsonResponse, "data");
        if (this.data == null) {
            throw new ResponseException("Missing element 'data' in response");
        }
    }

    /**
     * @return the inner data element of this response
     */
    protected JSONObject getDataElement() {
        return data;
    }

    /**
     * @return the message of this response
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return super.toString() + "(SUCCESS)";
    }

    @Override
    public boolean isSuccess() {
        return true;
    }
}
