/*
 * Turns a quest-list reply into a sorted list of WaypointDB objects, each optionally carrying a
 * QuestDB with its solutions and pictures. Both constructors set the current location and then
 * call init, which walks every key of the data element: three keys are handled as settings, every
 * other key as one waypoint. A waypoint that cannot be read is logged and dropped while the others
 * go on. The QR, AR and password flags are set as soon as a waypoint's check-in type is read.
 */
package com.caltelin.tabgame.response;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.caltelin.tabgame.AbstractServiceActivity;
import com.caltelin.tabgame.enums.VotingType;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestListResponse extends SuccessResponse {

	private static final String LOG_TAG = QuestListResponse.class.getName();

	private ArrayList<WaypointDB> waypointList = new ArrayList<>();
	private boolean havingQR = false;
	private boolean havingAR = false;
	private boolean havingPw = false;
	private String baseUrl = "";
	private String serverUrl = "";
	private Location location;

	/**
	 * The location is taken only from an AbstractServiceActivity; any other activity leaves it
	 * null.
	 */
	public QuestListResponse(JSONObject response, Activity aktivity) throws ResponseException {
		super(response);
		if (aktivity instanceof AbstractServiceActivity) {
			this.location = ((AbstractServiceActivity) aktivity).getCurrentLocation();
		}
		init();
	}

	public QuestListResponse(JSONObject response, Location location) throws ResponseException {
		super(response);
		this.location = location;
		init();
	}

	/**
	 * Must run after the location is set, since each waypoint's distance is computed from it
	 * during parsing.
	 */
	private void init() {
		JSONObject data = getDataElement();
		Iterator<String> i = data.keys();
		while (i.hasNext()) {
			String key = i.next();
			try {
				// The key is matched but ignored; havingQR is derived from the waypoints' check-in
				// types instead.
				if (key.equalsIgnoreCase("havingQR")) {
					// not evaluated, derived from the waypoints instead
				} else if(key.equalsIgnoreCase("baseUrl")) {
					this.baseUrl = getString(data, "baseUrl", "");
				} else if(key.equalsIgnoreCase("serverUrl")) {
					this.serverUrl = getString(data, "serverUrl", "");
				} else {
					JSONObject raetsel = null;
					try {
						// A key whose value cannot be read as an object, or reads as null, is
						// skipped.
						raetsel = getChild(data, key);
					} catch (ResponseException e) {
						Log.e(LOG_TAG, "Could not read waypoint, wrong key: " + key, e);
						continue;
					}
					if (raetsel == null)
						continue;

					WaypointDB wplist = new WaypointDB();

					wplist.setWaypointId(getInt(raetsel, "id"));
					wplist.setStationNummer(getInt(raetsel, "stat"));
					wplist.setCoinNr(getString(raetsel, "typ"));
					wplist.setPoints(getInt(raetsel, "points"));
					wplist.setCoin(getString(raetsel, "tbild"));
					// Bilder der Station hinzufügen
					JSONArray statBilder = getArray(raetsel, "bilder");
					if (statBilder != null) {
						for (int k = 0; k < statBilder.length(); k++) {
							try {
								wplist.addBild(statBilder.get(k).toString());
							} catch (JSONException e) {
								Log.e(LOG_TAG, "Bild konnte nicht gelesen werden", e);
							}
						}
					}
					try {
						// An unknown status skips the waypoint entirely; continue moves to the
						// next key before it is added.
						wplist.setStatus(WaypointStatus.valueOf(getInt(raetsel, "tstatus")));
					} catch (UnsupportedOperationException e) {
						Log.e(LOG_TAG, "Wegpunkt status konnte nicht gelesen werden", e);
						continue;
					}
					wplist.setDosenType(getInt(raetsel, "tdose"));
					wplist.setLat(getString(raetsel, "lat"));
					wplist.setLon(getString(raetsel, "lon"));
					wplist.setMap_lat(getDouble(raetsel, "map_lat"));
					wplist.setMap_lon(getDouble(raetsel, "map_lon"));

					// Optional fields are read with fallbacks, here a range of 0.
					wplist.setRange(getInt(raetsel, "scr", 0));
					wplist.setTitle(getString(raetsel, "wphead"));
					wplist.setText(getString(raetsel, "wptxt"));
					// Throws ResponseException on a missing or bad number, which the outer catch
					// turns into a dropped waypoint.
					parseWegpunktNummer(raetsel, wplist);

					wplist.setNextAvailable(getInt(raetsel, "waallow"));
					wplist.setMulti(getBoolean(raetsel, "multi"));
					wplist.setMuss(getBoolean(raetsel, "muss"));

					// A quest id of 0, also the fallback, means no quest object is parsed below.
					wplist.setQuestId(getLong(raetsel, "raetsel_id", 0L));
					try {
						// An unknown check-in type also drops the waypoint.
						wplist.setCheckInType(CheckInType.getTypeByInt(getInt(raetsel, "indoor")));
					} catch (UnsupportedOperationException e) {
						Log.e(LOG_TAG, "CheckIn Typ konnte nicht gelesen werden.", e);
						continue;
					}
					// Set before later steps that can still drop this waypoint, so a dropped
					// waypoint may already have raised a flag.
					if (wplist.getCheckInType().equals(CheckInType.withQR))
						this.havingQR = true;
					else if (wplist.getCheckInType().equals(CheckInType.withAR))
						this.havingAR = true;
					else if (wplist.getCheckInType().equals(CheckInType.withPassword)) {
						this.havingPw = true;
					}

					wplist.setPassword(getString(raetsel, "password", ""));

					wplist.setIndoorFloorId(getInt(raetsel, "indoor_floor_id", null));
					
					// Get iBeacon IDs
					try {
						JSONArray iBeacons = getArray(raetsel, "ibeacon_ids");
						if (iBeacons != null) {
							ArrayList<Integer> beaconList = new ArrayList<>();
							for (int k = 0; k < iBeacons.length(); k++) {
								try {
									// A non-numeric beacon id is logged and skipped; the others
									// are kept.
									beaconList.add(Integer.parseInt(iBeacons.get(k).toString()));
								} catch (NumberFormatException e) {
									Log.e(LOG_TAG, "Could not parse IBeacon id!", e);
								}
							}
							wplist.setIbeacons(beaconList);
						}
					} catch (UnsupportedOperationException | JSONException e) {
						Log.e(LOG_TAG, "", e);
					}
					wplist.setHide(getBoolean(raetsel, "hide", false));
					// Fallbacks: -1 tries, an answer limit of 0 (-0 equals 0), check-in time "0"
					// and an empty AR id.
					wplist.setTries(getInt(raetsel, "trials", -1));
					wplist.setAnswerTimeLimit(getInt(raetsel, "answer_time_limit", -0));
					wplist.setQuestCheckinDate(getString(raetsel, "checkin_time", "0"));
					wplist.setArRemoteId(getString(raetsel, "ar_id", ""));

					// Uses the location given at construction, which may be null.
					wplist.updateDistance(this.location);

					if (wplist.getQuestId() > 0) {
						// Rätsel vorhanden
						try {
							JSONObject raetselobj = getChild(raetsel, "raetsel");

							QuestDB raetselLsg = new QuestDB();

							raetselLsg.setQuestId(getLong(raetselobj, "raetsel_id"));
							try {
								raetselLsg.setLsgType(QuestType.getTypeByInt(getInt(raetselobj, "ralsgtyp")));
							} catch (UnsupportedOperationException e) {
								Log.e(LOG_TAG, "Konnte LsgType nicht lesen.", e);
								// This continue targets the outer while loop, so a bad solution
								// type drops the whole waypoint, not just its quest.
								continue;
							}
							// Each reader is called twice; the setter runs only when a value is
							// present, otherwise QuestDB keeps its own default.
							if (getBoolean(raetselobj, "isVoteable") != null)
								raetselLsg.setIsVotable(getBoolean(raetselobj, "isVoteable"));
							if (getInt(raetselobj, "max_votes") != null)
								raetselLsg.setMaxVotes(getInt(raetselobj, "max_votes"));
							if (getBoolean(raetselobj, "max_votes_exact") != null)
								raetselLsg.setExactVotes(getBoolean(raetselobj, "max_votes_exact"));
							try {
								if (getInt(raetselobj, "voting_type_id") != null) {
									raetselLsg
											.setVotingType(VotingType.getTypeByInt(getInt(raetselobj,
													"voting_type_id")));
								}
							} catch (UnsupportedOperationException e) {
								// A bad voting type is only logged; the quest is kept without it.
								Log.e(LOG_TAG, "Konnte VotingType nicht lesen.", e);
							}
							raetselLsg.setName(getString(raetselobj, "raname"));
							raetselLsg.setDescription(getString(raetselobj, "radescr"));
							raetselLsg.setTask(getString(raetselobj, "ratask"));
							raetselLsg.setAfterAnswerRight(getString(raetselobj, "after_answer_comment_correct"));
							raetselLsg.setAfterAnswerWrong(getString(raetselobj, "after_answer_comment_wrong"));
							raetselLsg.setArSolutionId(getString(raetselobj, "ar_sol_id", ""));

							// Pictures are split into task and description lists, each entry
							// converted to text.
							JSONObject bilderJson = getChild(raetselobj, "rabilder");
							if (bilderJson != null) {
								JSONArray taskBilder = getArray(bilderJson, "task");
								JSONArray descriptionBilder = getArray(bilderJson, "descr");
								if (taskBilder != null) {
									for (int k = 0; k < taskBilder.length(); k++) {
										try {
											raetselLsg.addTaskPicture(taskBilder.get(k).toString());
										} catch (JSONException e) {
											Log.e(LOG_TAG,
													"TaskBildName konnt nicht von JSONArray geparset werden",
													e);
										}
									}
								}
								if (descriptionBilder != null) {
									for (int k = 0; k < descriptionBilder.length(); k++) {
										try {
											raetselLsg.addDescriptionPicture(descriptionBilder.get(k).toString());
										} catch (JSONException e) {
											Log.e(LOG_TAG,
													"DescriptionBildName konnt nicht von JSONArray geparset werden",
													e);
										}
									}
								}
							}

							// Unreadable entries in either solution array are skipped one by one,
							// keeping the rest.
							JSONArray lsg = getArray(raetselobj, "lsg");
							if (lsg != null) {
								for (int k = 0; k < lsg.length(); k++) {
									try {
										raetselLsg.addLsg(lsg.get(k).toString());
									} catch (JSONException e) {
										Log.e(LOG_TAG, "Lösung konnt nicht von JSONArray geparset werden", e);
									}
								}
							}

							JSONArray lsg_correct = getArray(raetselobj, "lsg_correct");
							if (lsg_correct != null) {
								for (int k = 0; k < lsg_correct.length(); k++) {
									try {
										raetselLsg.addCorrectLsg(lsg_correct.get(k).toString());
									} catch (JSONException e) {
										Log.e(LOG_TAG, "Korrekte Lösung konnt nicht von JSONArray geparset werden", e);
									}
								}
							}

							wplist.setQuest(raetselLsg);
						} catch (ResponseException | UnsupportedOperationException e) {
							Log.e(LOG_TAG, "Konnte wegpunkt nicht lesen...", e);
						}
					}

					this.waypointList.add(wplist);
				}
			} catch (ResponseException | UnsupportedOperationException e) {
				Log.e(LOG_TAG, "Konnte wegpunkt nicht lesen...", e);
				continue;
			}
		}
		if (this.waypointList != null) {
			// Sorted by WaypointDB's own ordering once all keys are read.
			Collections.sort(this.waypointList);
		}
		Log.i(LOG_TAG, data.toString());

	}

	/**
	 * Parses waypoint number in the format {waypointNumber}[.subnumberNumber]
	 */
	private void parseWegpunktNummer(JSONObject raetsel, WaypointDB wplist) throws ResponseException {
		// Splits on a literal dot: "3.2" sets number 3 and sub-number 2, "5" sets only 5, and
		// parts after the second are ignored. A value of "." splits into nothing and is rejected;
		// a missing value or non-numeric part also throws, naming the waypoint id.
		String waypointNumber = getString(raetsel, "waintnr");
		if (waypointNumber != null) {
			String nummerWegpunkt[] = waypointNumber.split("\\.");
			if (nummerWegpunkt.length < 1) {
				throw new ResponseException("Attribute waintnr of Waypoint " + wplist.getWaypointId()
						+ " contains an invalid value");
			}
			try {
				wplist.setNumber(Integer.parseInt(nummerWegpunkt[0]));
			} catch (NumberFormatException e) {
				throw new ResponseException("Attribute waintnr of Waypoint " + wplist.getWaypointId()
						+ " contains an invalid value", e);
			}
			if (nummerWegpunkt.length > 1) {
				try {
					wplist.setSubNumber(Integer.parseInt(nummerWegpunkt[1]));
				} catch (NumberFormatException e) {
					throw new ResponseException("Attribute waintnr of Waypoint " + wplist.getWaypointId()
							+ " contains an invalid value", e);
				}
			}
		} else {
			throw new ResponseException("Attribute waintnr of Waypoint " + wplist.getWaypointId()
					+ " does not exists");
		}
	}

	/**
	 * Returns the internal list itself, so changes by callers affect this response.
	 */
	public ArrayList<WaypointDB> getwaypointList() {
		return this.waypointList;
	}

	public boolean isHavingQr() {
		return havingQR;
	}

	public boolean isHavingAr() {
		return havingAR;
	}

	public boolean isHavingPw() {
		return havingPw;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
