/*
 * Parses a highscore reply into a sorted list of teams plus the requesting player's own team. The
 * enabled flag, the "you" entry and the "teams" entries are read in separate try blocks, so a
 * failure in one leaves the others as parsed. If the player's team is not listed by id, a dummy
 * row and then that team are appended after sorting.
 */
package com.caltelin.tabgame.response;

import android.util.Log;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.model.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class HighscoreResponse extends SuccessResponse {

	private static final String LOG_TAG = HighscoreResponse.class.getName();

	private Team myTeam;
	private ArrayList<Team> highscore = new ArrayList<Team>();
	/**
	 * Stays true unless the reply carries a readable "enabled" value.
	 */
	private boolean highscoreEnabled = true;

	public HighscoreResponse(JSONObject response) throws ResponseException {
		super(response);
		JSONObject data = getDataElement();
		try {
			highscoreEnabled = getBoolean(data, "enabled");
		} catch (Exception e) {
			// keep the default (enabled)
		}
		try {
			JSONObject you = getChild(data, "you");
			if (you != null) {
				myTeam = new Team();
				myTeam.setId(getInt(you, "id"));
				myTeam.setPlatz(getInt(you, "platz"));
				myTeam.setName(getString(you, "name"));
				myTeam.setPunkte(getString(you, "punkte"));
			}
		} catch (Exception e) {
			// Kein myTeam uebertragen
			Log.i(LOG_TAG, "Keine Daten für den aktuellen Spieler.");
		}
		try {
			JSONObject teams = getChild(data, "teams");
			// Every key of "teams" names one team object; a failure here or inside the loop is
			// logged and leaves the list as built so far, possibly unsorted.
			Iterator<String> i = teams.keys();
			while (i.hasNext()) {
				JSONObject teamdata = getChild(teams, i.next());
				Team team = new Team();
				team.setId(getInt(teamdata, "id"));
				team.setPlatz(getInt(teamdata, "platz"));
				team.setPunkte(getString(teamdata, "punkte"));
				team.setName(getString(teamdata, "name"));

				highscore.add(team);
			}
			Collections.sort(highscore);
			// Must run after sorting so the dummy and own team stay at the end, e.g. own platz 15
			// gives a dummy with platz 14 placed just before it.
			if (myTeam != null && !amIinHighScore()) {
				// fakeUser
				Team dummy = new Team();
				dummy.setDummy(true);
				if (myTeam.getPlatz() != null) {
					dummy.setPlatz(myTeam.getPlatz() - 1);
				}
				highscore.add(dummy);
				highscore.add(myTeam);
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "kein Highscore übertragen.");
		}

	}

	public boolean amIinHighScore() {
		if (myTeam != null) {
			Integer myId = myTeam.getId();

			if (myId != null) {
				for (Team team : highscore) {
					Integer tId = team.getId();
					// Compares int values because == on two Integer objects would compare
					// references.
					if (tId != null && myId.intValue() == tId.intValue()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns -1 when no own team or no id was received.
	 */
	public int getMyTeamId() {
		if (myTeam != null && myTeam.getId() != null)
			return myTeam.getId();
		else
			return -1;
	}

	public ArrayList<Team> getHighscore() {
		return highscore;
	}

	public boolean isEnabled() {
		return highscoreEnabled;
	}
}
