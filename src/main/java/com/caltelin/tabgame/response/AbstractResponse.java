/*
 * Base for typed backend responses: it keeps the raw JSONObject and gives subclasses readers for
 * child objects, arrays, strings and numbers, plus a lookup that turns a key into a localized
 * string resource. Subclass constructors call super first and then pull their fields out of the
 * stored object with these helpers, so parse failures surface as a ResponseException. A key that
 * is absent or holds JSON null yields null or the supplied default instead of an error; only a
 * present value of the wrong shape throws.
 */
package com.caltelin.tabgame.response;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractResponse implements Response {

    private static String LOG_TAG = "AbstractResponse";

    private final JSONObject jsonObject;

    /**
     * Creates a response object from the json
     * 
     * @param jsonObject
     */
    protected AbstractResponse(JSONObject jsonObject) throws ResponseException {
        // The object is only stored here and no field is read, so subclasses do all parsing after
        // this call returns.
        this.jsonObject = jsonObject;
    }

    /**
     * Returns the json object used for creating the response.
     */
    protected JSONObject getJsonObject() {
        return this.jsonObject;
    }

    /**
     * Returns the named nested object, or null when the key is missing or JSON null; a present
     * value that is not an object, such as an array, is wrapped in a ResponseException.
     */
    protected JSONObject getChild(JSONObject jsonResponse, String childName) throws ResponseException {
        JSONObject result = null;
        if (!jsonResponse.has(childName)) {
            return result;
        } else if (jsonResponse.isNull(childName)) {
            return result;
        } else {
            try {
                result = jsonResponse.getJSONObject(childName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    /**
     * Same contract as getChild but for arrays: null on a missing or JSON-null key,
     * ResponseException when the value is present but is not an array.
     */
    protected JSONArray getArray(JSONObject jsonResponse, String arrayName) throws ResponseException {
        JSONArray result = null;
        if (!jsonResponse.has(arrayName)) {
            return result;
        } else if (jsonResponse.isNull(arrayName)) {
            return result;
        } else {
            try {
                result = jsonResponse.getJSONArray(arrayName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    /**
     * Returns null when the array is absent and an empty list when it has no elements, so callers
     * can tell the two apart; e.g. ["a","b"] gives a two-element list, and an element that cannot
     * be read as a string aborts the whole call with a ResponseException.
     */
    protected List<String> getArrayValuesString(JSONObject jsonResponse, String arrayName) throws ResponseException {
        List<String> result = null;
        JSONArray jsonArray = getArray(jsonResponse, arrayName);
        if (jsonArray == null) {
            return result;
        }
        // Sized to the array length up front because exactly that many entries are added.
        result = new ArrayList<>(jsonArray.length());
        if (jsonArray.length() == 0) {
            return result;
        } else {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    protected String getString(JSONObject jsonResponse, String propertyName) throws ResponseException {
        return getString(jsonResponse, propertyName, null);
    }

    /**
     * The default is returned both for a missing key and for an explicit JSON null; the
     * one-argument overload passes null as the default.
     */
    protected String getString(JSONObject jsonResponse, String propertyName, String defaultValue) throws ResponseException {
        String result = null;
        if (!jsonResponse.has(propertyName)) {
            result = defaultValue;
        } else if (jsonResponse.isNull(propertyName)) {
            result = defaultValue;
        } else {
            try {
                result = jsonResponse.getString(propertyName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    protected Long getLong(JSONObject jsonResponse, String propertyName) throws ResponseException {
        return getLong(jsonResponse, propertyName, null);
    }

    /**
     * The result is boxed so that a missing value can be null; callers that unbox it into a
     * primitive long must handle that null.
     */
    protected Long getLong(JSONObject jsonResponse, String propertyName, Long defaultValue) throws ResponseException {
        Long result = null;
        if (!jsonResponse.has(propertyName)) {
            result = defaultValue;
        } else if (jsonResponse.isNull(propertyName)) {
            result = defaultValue;
        } else {
            try {
                result = jsonResponse.getLong(propertyName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    protected Integer getInt(JSONObject jsonResponse, String propertyName) throws ResponseException {
        return getInt(jsonResponse, propertyName, null);
    }

    /**
     * Boxed like getLong: with the one-argument overload a missing key gives null, and unboxing
     * that into an int throws NullPointerException.
     */
    protected Integer getInt(JSONObject jsonResponse, String propertyName, Integer defaultValue) throws ResponseException {
        Integer result = null;
        if (!jsonResponse.has(propertyName)) {
            result = defaultValue;
        } else if (jsonResponse.isNull(propertyName)) {
            result = defaultValue;
        } else {
            try {
                result = jsonResponse.getInt(propertyName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    protected Boolean getBoolean(JSONObject jsonResponse, String propertyName) throws ResponseException {
        return getBoolean(jsonResponse, propertyName, null);
    }

    /**
     * Absent or JSON-null keys give defaultValue, which the one-argument overload sets to null.
     */
    protected Boolean getBoolean(JSONObject jsonResponse, String propertyName, Boolean defaultValue) throws ResponseException {
        Boolean result = null;
        if (!jsonResponse.has(propertyName)) {
            result = defaultValue;
        } else if (jsonResponse.isNull(propertyName)) {
            result = defaultValue;
        } else {
            try {
                result = jsonResponse.getBoolean(propertyName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    /**
     * Unlike the other scalar readers there is no default-value overload, so missing or JSON-null
     * keys always give null.
     */
    protected Double getDouble(JSONObject jsonResponse, String propertyName) throws ResponseException {
        Double result = null;
        if (!jsonResponse.has(propertyName)) {
            result = null;
        } else if (jsonResponse.isNull(propertyName)) {
            result = null;
        } else {
            try {
                result = jsonResponse.getDouble(propertyName);
            } catch (JSONException e) {
                throw new ResponseException("Unable to parse json response", e);
            }
        }
        return result;
    }

    /**
     * Serializes the stored object back to JSON text, independent of what subclasses parsed from
     * it.
     */
    public String getAsString() {
        return this.jsonObject.toString();
    }

    @Override
    public String toString() {
        // E.g. a CheckInResponse prints as "CheckInResponse [jsonObject={...}]"; ErrorResponse
        // replaces this with its own form.
        return this.getClass().getSimpleName() + " [jsonObject=" + jsonObject + "]";
    }

    /**
     * Returns the string resource whose name equals key, resolved through callerActivity; when no
     * resource id is found the key itself is returned, so a raw key is shown instead of null.
     */
    protected String resolveMessageToString(Activity callerActivity, String key) {
        String result = getMessageCodeString(callerActivity, key);
        if (result != null)
            return result;
        else
            return key;
    }

    /**
     * Looks up the id of an R.string entry by name; any exception from the lookup is logged as a
     * warning and turned into a null result rather than propagated.
     */
    private Integer getMessageCodeStringId(Activity callerActivity, String key) {
        Integer messageCodeStringId = null;

        try {
            messageCodeStringId = Util.getResourceIdByName(key, R.string.class);
            Log.d(LOG_TAG, "Resolved resourceName='" + key);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "errorCode could not be resolved", ex);
        }

        return messageCodeStringId;
    }

    /**
     * A null id short-circuits to null, so callerActivity is only asked for a string when the
     * lookup succeeded.
     */
    private String getMessageCodeString(Activity callerActivity, String key) {
        Integer messageCodeStringId = getMessageCodeStringId(callerActivity, key);
        if (messageCodeStringId != null) {
            return callerActivity.getString(messageCodeStringId.intValue());
        } else {
            return null;
        }
    }
}
