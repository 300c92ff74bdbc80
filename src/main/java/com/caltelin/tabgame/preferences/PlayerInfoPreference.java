/*
 * Keeps the player-info response as a JSON string under one key in a preference store, with an
 * in-memory parsed copy and a stored time of the last save. getProfilResponse returns the parsed
 * copy or, when there is none, parses the stored string through initProfilResponse.
 * savePlayerinfoResponse writes the string, drops the parsed copy so the next read parses it
 * again, and stamps the time. clear writes an empty string and sets the time back to 0, and these
 * methods lock the shared instance so the copy and the stored string change together.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.response.PlayerInfoResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfoPreference extends AbstractPreferences{
    protected static String PREFS_NAME = "playerinfo";
    protected static String ACTIVE_PREFS_NAME = "activePlayerinfo";
    private static final String TIMESTAMP_LAST_PROFIL_UPDATE="timestamp_last_playerinfo_update";

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PlayerInfoPreference instance;
    /**
     * Parsed copy of the stored string; null means the next getProfilResponse must parse storage
     * again.
     */
    private PlayerInfoResponse activeResponse;

    public static PlayerInfoPreference getInstance() {
        if(instance == null)
            instance = new PlayerInfoPreference();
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

    public synchronized PlayerInfoResponse initProfilResponse(Context context) {
        PlayerInfoResponse response = null;
        PreferenceStorage pref = getPref(context);
        // A missing key gives the null default, so with nothing stored the method returns null and
        // leaves the copy untouched.
        String prefContent = pref.readValue(getPrefsActiveName(),null);
        if (prefContent == null) {
            return null;
        }
        JSONObject pref_obj;
        // A string that does not parse, including the empty string written by clear, ends in a
        // caught exception and a null result.
        try {
            pref_obj = new JSONObject(prefContent);
            activeResponse = new PlayerInfoResponse(pref_obj);
            response = activeResponse;
        } catch (JSONException e1) {
            return null;
        } catch (ResponseException e) {
            return null;
        }
        return response;
    }

    public synchronized PlayerInfoResponse getProfilResponse(Context context) {
        if (activeResponse != null) {
            return activeResponse;
        }
        return initProfilResponse(context);
    }

    public synchronized void savePlayerinfoResponse(PlayerInfoResponse playerInfoResponse, Context context) {
        if (playerInfoResponse != null) {
            PreferenceStorage pref = getPref(context);
            pref.write(getPrefsActiveName(), playerInfoResponse.getAsString());
            // The copy is dropped rather than set to the argument, so the next read rebuilds it
            // from the string just written.
            activeResponse = null;
            setCurrentTimeMillisForUpdate(context, System.currentTimeMillis());
        }
    }

    public boolean isProfilToRefresh(Context context) {
        // Uses the same timestamp key that savePlayerinfoResponse and clear update.
        return isToRefresh(context, TIMESTAMP_LAST_PROFIL_UPDATE);
    }

    public void setCurrentTimeMillisForUpdate(Context context, long timestamp) {
        PreferenceStorage pref = getPref(context);
        pref.write(TIMESTAMP_LAST_PROFIL_UPDATE, timestamp);
    }

    public synchronized void clear(Context context) {
        PreferenceStorage pref = getPref(context);
        // An empty string is written instead of removing the key, so a later initProfilResponse
        // fails to parse it and returns null.
        pref.write(getPrefsActiveName(), "");
        activeResponse = null;
        setCurrentTimeMillisForUpdate(context, 0L);
    }
}
