/*
 * Collects the messages of a backend error response into a string map. "errors" is tried first as
 * an object, copying each name to its value, and, if that fails, as an array of strings keyed
 * "error0", "error1" and so on.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic error response returned by backend.
 */
public class ErrorResponse extends AbstractResponse {

    public static final String UNNAMED_ERROR = "unnamedError";
    private final Map<String, String> errors = new HashMap<>();

    public ErrorResponse(JSONObject jsonObject) throws ResponseException {
        super(jsonObject);

        // could be an errors list or error string array
        try {
            // getChild throws when "errors" holds an array, which sends control to the catch
            // below; a missing key is thrown on purpose to reach the same fallback.
            JSONObject eObject = getChild(jsonObject, "errors");
            if (eObject == null) {
                throw new ResponseException("Missing element 'errors' in response");
            } else {
                JSONArray names = eObject.names();
                if (names != null) {
                    try {
                        for (int i = 0; i < names.length(); i++) {
                            String name = names.getString(i);
                            errors.put(name, eObject.getString(name));
                        }
                    } catch (JSONException e) {
                        throw new ResponseException("Unable to parse json response", e);
                    }
                }
            }
        } catch (ResponseException e) {
            // may be error list
            List<String> errorsList = getArrayValuesString(jsonObject, "errors");
            // E.g. ["Bad login","Locked"] becomes error0=Bad login and error1=Locked; if "errors"
            // is absent the list is null and the map stays empty, while a plain string value makes
            // getArrayValuesString throw out of the constructor.
            if (errorsList != null) {
                int errorNumber = 0;
                for (String error : errorsList) {
                    errors.put("error" + errorNumber, error);
                    errorNumber++;
                }
            }
        }

    }

    @Override
    public boolean isSuccess() {
        // Fixed to false, regardless of what the map holds.
        return false;
    }

    /**
     * Returns all errors in an error response.
     */
    public Map<String, String> getErrors() {
        return this.errors;
    }

    @Override
    public String toString() {
        return "ErrorResponse [errors=" + errors + "]";
    }
}
