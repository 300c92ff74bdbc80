/*
 * Parses a person reply into the token, the person's fields, an address and optional settings.
 * Whether a "person" child exists decides token validity; when it is absent, the stored token is
 * deleted and every person field stays null.
 */
package com.caltelin.tabgame.response;

import android.util.Log;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.preferences.SettingsPreference;

import org.json.JSONObject;

public class PersonResponse extends TeamRenamableResponse {

	private static final String LOG_TAG = PersonResponse.class.getName();

	private boolean tokenIsValid;
	private final String token;

	private String id;
	private String username;
	private String name;
	private String firstname;
	private String email;
	private String gender;
	private AddressResponse addressResponse;
	private PersonSettingsResponse settingsResponse;

	public PersonResponse(JSONObject response) throws ResponseException {
		super(response);

		// The token is read before the person check, so it is kept even when the reply marks it
		// invalid.
		token = getString(getDataElement(), "token");

		JSONObject dPerson = getChild(getDataElement(), "person");
		if (dPerson != null) {
			tokenIsValid = true;
			id = getString(dPerson, "ID");
			username = getString(dPerson, "username");
			name = getString(dPerson, "name");
			firstname = getString(dPerson, "firstname");
			email = getString(dPerson, "email");
			gender = getString(dPerson, "gender");
			// The address is parsed from the whole reply, not from the person child.
			addressResponse = new AddressResponse(response);
		} else {
			Log.w(LOG_TAG, "Token not valid");
			// Side effect on the stored preferences, not just on this object.
			SettingsPreference.deleteToken();
			tokenIsValid = false;
			id = username = name = firstname = email = gender = null;
			addressResponse = null;
		}
		// Settings are optional: a ResponseException from PersonSettingsResponse leaves them null
		// instead of failing the whole person response.
		try {
			settingsResponse = new PersonSettingsResponse(response);
		} catch (ResponseException e) {
			Log.i(LOG_TAG, "No settings received");
			settingsResponse = null;
		}
	}

	public boolean isTokenValid() {
		return tokenIsValid;
	}

	public String getToken() {
		return token;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getGender() {
		return gender;
	}

	public String getEmail() {
		return email;
	}

	public AddressResponse getAddressResponse() {
		return addressResponse;
	}

	public PersonSettingsResponse getSettingsResponse() {
		return settingsResponse;
	}

}
