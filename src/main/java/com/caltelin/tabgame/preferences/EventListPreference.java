/*
 * Caches the last event list response from the server in preferences, with an in-memory copy
 * parsed on demand. saveEventListResponse writes the raw response and a timestamp;
 * getEventListResponse returns the parsed copy, rebuilding it from storage when unset;
 * isEventListToRefresh reports whether the saved copy is a day or more old.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.response.EventListResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates all preference access
 * 
 */
public class EventListPreference extends AbstractPreferences {

	protected static String PREFS_NAME = "eventlist";
	protected static String ACTIVE_PREFS_NAME = "activeEventList";
	/**
	 * Parsed copy of the stored response; null means the next read parses storage again.
	 */
	private EventListResponse activeResponse;

	private static EventListPreference instance;

	private static final String TIMESTAMP_LAST_PERSON_UPDATE = "timestamp_last_eventlist_update";

	public static EventListPreference getInstance() {
		if (instance == null)
			instance = new EventListPreference();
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
	 * Returns null when nothing is stored or the stored text cannot be parsed into a response,
	 * leaving activeResponse as it was.
	 */
	public synchronized EventListResponse initEventListResponse(Context applicationContext) {
		PreferenceStorage pref = getPref(applicationContext);
		String rawObject = pref.readValue(getPrefsActiveName(), null);
		if (rawObject == null)
			return null;
		try {
			JSONObject jsonObject = new JSONObject(rawObject);
			activeResponse = new EventListResponse(jsonObject);
			return activeResponse;
		} catch (JSONException e) {
			return null;
		} catch (ResponseException e) {
			return null;
		}

	}

	/**
	 * Get the cached event list response, loading it from the shared prefs if needed
	 */
	public synchronized EventListResponse getEventListResponse(Context applicationContext) {
		if (activeResponse != null)
			return activeResponse;

		return initEventListResponse(applicationContext);

	}

	/**
	 * A null context makes getPref fall back to the current context, which matters only if storage
	 * has not been created yet.
	 */
	public synchronized EventListResponse getEventListResponse() {
		return getEventListResponse(null);
	}

	/**
	 * Saves the response in shared prefs
	 */
	public synchronized void saveEventListResponse(EventListResponse response, Context activity) {
		if (response != null) {
			PreferenceStorage pref = getPref(activity);
			pref.write(getPrefsActiveName(), response.getAsString());
			// Dropping the in-memory copy makes the next read parse what was just written.
			activeResponse = null;
			setCurrentTimeMillisForUpdate(activity, System.currentTimeMillis());
		}
	}

	/**
	 * Return true, if preferences are older then 1 day
	 */
	public boolean isEventListToRefresh(Context activity) {
		return this.isToRefresh(activity, TIMESTAMP_LAST_PERSON_UPDATE);
	}

	public void setCurrentTimeMillisForUpdate(Context activity, long timeMs) {
		PreferenceStorage pref = getPref(activity);
		pref.write(TIMESTAMP_LAST_PERSON_UPDATE, timeMs);
	}

	/**
	 * Deletes the response in shared prefs
	 */
	public synchronized void clear(Context activity) {

		PreferenceStorage pref = getPref(activity);
		// Writes an empty value rather than removing the key; the timestamp of 0 below makes
		// isEventListToRefresh return true.
		pref.write(getPrefsActiveName(), "");
		activeResponse = null;
		setCurrentTimeMillisForUpdate(activity, 0);
	}
}
