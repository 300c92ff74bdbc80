/*
 * Keeps the signed-in person's server response as JSON text and caches the parsed PersonResponse
 * on first read. Saving writes the text, drops the cache and records the save time. Clearing
 * writes an empty string, which later fails to parse, so getPersonResponse then returns null.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.response.PersonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * saves / updates / deletes the person
 */
public class PersonPreference extends AbstractPreferences {

    private static String PREFS_NAME = "person";
    private static String ACTIVE_PREFS_NAME = "activePerson";

    private static final String TIMESTAMP_LAST_PERSON_UPDATE = "timestamp_last_person_update";

    private static PersonPreference instance;
    /**
     * Parsed cache; null makes the next getter parse storage again.
     */
    private PersonResponse activeResponse;

    public static PersonPreference getInstance() {
        if (instance == null) {
            instance = new PersonPreference();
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
     * A missing key, malformed or empty JSON, or a ResponseException returns null without touching
     * the cache.
     */
    private synchronized PersonResponse initPersonResponse(Context context) {
        String activeResponseString = getPref(context).readValue(getPrefsActiveName(), null);
        if (activeResponseString == null) {
            return null;
        }

        try {
            JSONObject activeResponseJson = new JSONObject(activeResponseString);
            activeResponse = new PersonResponse(activeResponseJson);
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
    public synchronized PersonResponse getPersonResponse(Context context) {
        if (activeResponse != null) {
            return activeResponse;
        } else {
            return initPersonResponse(context);
        }

    }

    /**
     * A null response is ignored; dropping the cache makes the next read parse the string just
     * written.
     */
    public synchronized void savePersonResponse(PersonResponse response, Context context) {
        if (response != null) {
            getPref(context).write(getPrefsActiveName(), response.getAsString());
            activeResponse = null;
            setCurrentTimeMillisForUpdate(context, System.currentTimeMillis());
        }
    }

    private void setCurrentTimeMillisForUpdate(Context context, long millis) {
        getPref(context).write(TIMESTAMP_LAST_PERSON_UPDATE, millis);
    }

    /**
     * Writes an empty string rather than removing the key; it parses as invalid JSON, so later
     * reads return null.
     */
    public synchronized void clear(Context context) {
        getPref(context).write(getPrefsActiveName(), "");
        activeResponse = null;
        setCurrentTimeMillisForUpdate(context, 0);
    }

    /**
     * True only when the stored person's email equals one fixed account address; no person or no
     * email gives false.
     */
    public boolean isGoogleTestAccount(Context context) {

        PersonResponse response = getPersonResponse(context);
        if (response == null || response.getEmail() == null) {
            return false;
        }

        return response.getEmail().equals("testaccount@example.com");
    }
}
