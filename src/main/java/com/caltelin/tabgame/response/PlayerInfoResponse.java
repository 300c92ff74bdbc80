/*
 * Holds a player's team and event summary read once from the data element in the constructor.
 * Getters replace absent values with display defaults: "~" for user name and rank, empty strings
 * for event texts and 0 for points. setUserName is the only mutator and also writes into the raw
 * data.
 */
package com.caltelin.tabgame.response;

import android.util.Log;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfoResponse extends SuccessResponse {

	private static final String LOG_TAG = PlayerInfoResponse.class.getName();
	/**
	 * Not final because setUserName may replace it after parsing.
	 */
	private String userName;
	private final String eventName;
	private final String eventDescription;
	private final String teamName;
	private final String checkinTime;
	private final Integer rank;
	private final Integer teamPoints;

	public PlayerInfoResponse(JSONObject response) throws ResponseException {
		super(response);
		JSONObject data = getDataElement();

		this.teamName = getString(data, "name");
		this.checkinTime = getString(data, "checkin_time");
		this.teamPoints = getInt(data, "punkte_gesamt");
		this.rank = getInt(data, "platz");
		this.eventName = getString(data, "event_name");
		this.eventDescription = getString(data, "event_desc");
		this.userName = getString(data, "username");
	}

	/**
	 * @return the userName
	 */
	public String getUsername() {
		if (this.userName == null)
			return "~";
		return userName;
	}

	/**
	 * Changes the user name locally, not at server!
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
		try {
			// Writing into the data element keeps the raw JSON consistent with the field for any
			// code that reads it later.
			getDataElement().put("username", userName);
		} catch (JSONException e) {
			// A failing put is only logged; the field has already changed by then.
			Log.e(LOG_TAG, "", e);
		}
	}

	public String getEventName() {
		if (eventName != null) {
			return eventName;
		} else {
			return "";
		}
	}

	public String getEventDescription() {
		if (eventDescription != null) {
			return eventDescription;
		} else {
			return "";
		}
	}

	public Integer getPoints() {
		if (teamPoints != null)
			return teamPoints;
		else
			return 0;
	}

	public String getRank() {
		if (rank == null) {
			return "~";
		}
		// Returned as text so the "~" placeholder fits the same return type.
		return rank.toString();
	}

	/**
	 * Fields that are null are left out of the text entirely.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PlayerInfoResponse [");
		if (eventName != null) {
			builder.append("eventName=");
			builder.append(eventName);
			builder.append(", ");
		}
		if (eventDescription != null) {
			builder.append("eventDescription=");
			builder.append(eventDescription);
			builder.append(", ");
		}
		if (teamName != null) {
			builder.append("teamName=");
			builder.append(teamName);
			builder.append(", ");
		}
		if (checkinTime != null) {
			builder.append("checkin_time=");
			builder.append(checkinTime);
			builder.append(", ");
		}
		if (rank != null) {
			builder.append(", rank = ");
			builder.append(rank);
		}
		builder.append("]");
		return builder.toString();
	}
}
