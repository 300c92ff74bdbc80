/*
 * Keeps the person's settings response as JSON text, parses it into a cached
 * PersonSettingsResponse on first read, and answers a few settings questions from it. Save and
 * clear follow the same pattern: write the value, drop the cache and update the timestamp. With no
 * parseable settings, the main event id is 0, and both easy login and easy event selection report
 * true.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.response.PersonSettingsResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * saves / updates / deletes the person settings
 */
public class PersonSettingsPreference extends AbstractPreferences {

    /**
     * Protected and non-final, so code in the package or in subclasses can reassign them, which
     * changes what getPrefsName and getPrefsActiveName return.
     */
    protected static String PREFS_NAME = "personSettings";
    protected static String ACTIVE_PREFS_NAME = "activePerson";
    private static final String LOG_TAG = PersonSettingsPreference.class.getName();
    private static final String TIMESTAMP_LAST_PERSON_UPDATE = "timestamp_last_person_update";

    private static PersonSettingsPreference instance;
    /**
     * Parsed cache; null makes the next getter parse storage again.
     */
    private PersonSettingsResponse activeResponse;


    public static PersonSettingsPreference getInstance() {
        if (instance == null) {
            instance = new PersonSettingsPreference();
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
     * Public here; replaces the cache on success and returns null for a missing key, malformed or
     * empty JSON, or a ResponseException.
     */
    public synchronized PersonSettingsResponse initPersonSettingsResponse(Context context) {
        String activeResponseString = getPref(context).readValue(getPrefsActiveName(), null);
        if (activeResponseString == null) {
            return null;
        }

        try {
            JSONObject activeResponseJson = new JSONObject(activeResponseString);
            activeResponse = new PersonSettingsResponse(activeResponseJson);
        } catch (JSONException e) {
            return null;
        } catch (ResponseException e) {
            return null;
        }

        return activeResponse;
    }

    /**
     * Returns the cached value first; otherwise parses storage, retrying on each call while
     * nothing parseable is stored.
     */
    public synchronized PersonSettingsResponse getPersonSettingsResponse(Context context) {
        if (activeResponse != null) {
            return activeResponse;
        } else {
            return initPersonSettingsResponse(context);
        }
    }

    /**
     * A null response is ignored; dropping the cache makes the next read parse the string just
     * written.
     */
    public synchronized void savePersonSettingsResponse(PersonSettingsResponse response, Context context) {
        if (response != null) {
            getPref(context).write(getPrefsActiveName(), response.getAsString());
            activeResponse = null;
            setCurrentTimeMillisForUpdate(context, System.currentTimeMillis());
        }
    }

    /**
     * Public, so callers can set the update time directly; clear passes 0.
     */
    public void setCurrentTimeMillisForUpdate(Context context, long millis) {
        getPref(context).write(TIMESTAMP_LAST_PERSON_UPDATE, millis);
    }

    /**
     * Returns 0 when no settings can be read.
     */
    public int getMainEventId(Context context) {

        PersonSettingsResponse personSettingsResponse = getPersonSettingsResponse(context);
        if (personSettingsResponse == null) {
            return 0;
        }

        return personSettingsResponse.getMainEventId();
    }

    /**
     * Missing settings default to true.
     */
    public boolean isEasyLogin(Context context) {
        PersonSettingsResponse psr = getPersonSettingsResponse(context);
        return psr == null || psr.isEasyLogin();
    }

    /**
     * Missing settings default to true here as well.
     */
    public boolean isEasyEventSelection(Context context) {
        PersonSettingsResponse psr = getPersonSettingsResponse(context);
        return psr == null || psr.isEasyEventSelection();
    }

    /**
     * Writes an empty string, which the next parse rejects, so the getters fall back to their
     * defaults.
     */
    public synchronized void clear(Context context) {
        getPref(context).write(getPrefsActiveName(), "");
        activeResponse = null;
        setCurrentTimeMillisForUpdate(context, 0);
    }
}
