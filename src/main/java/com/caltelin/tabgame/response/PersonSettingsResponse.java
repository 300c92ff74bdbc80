/*
 * Reads the person's settings object, with its easy-login and event-selection flags and the main
 * event, from a reply's data element.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class PersonSettingsResponse extends SuccessResponse {

	private static final String LOG_TAG = PersonSettingsResponse.class.getName();

	private boolean easyLogin;
	private boolean easyEventSelection;
	private int mainEventId;
	private String mainEventName;

	public PersonSettingsResponse(JSONObject response) throws ResponseException {
		super(response);
		JSONObject settings = getChild(getDataElement(), "settings");
		// A missing or empty settings object throws, which PersonResponse catches to leave its
		// settings null.
		if (settings == null || settings.length() < 1) {
			throw new ResponseException("No settings available");
		}
		// Fallback values passed to the readers: both flags true, event id 1, empty event name.
		easyLogin = getBoolean(settings, "easy_login", true);
		easyEventSelection = getBoolean(settings, "easy_event_selection", true);
		mainEventId = getInt(settings, "main_event_id", 1);
		mainEventName = getString(settings, "main_event_name", "");
	}

	public boolean isEasyLogin() {
		return easyLogin;
	}

	public boolean isEasyEventSelection() {
		return easyEventSelection;
	}

	public int getMainEventId() {
		return mainEventId;
	}

	public String getMainEventName() {
		return mainEventName;
	}
}
