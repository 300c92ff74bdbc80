/*
 * Sends a multiple-choice answer for a waypoint. SolveRequestParamsHolder adds the waypoint id and
 * the chosen answers as lsgwort fields, and getParams adds the same answers again as a JSON object
 * under input_json.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to handle a multiple-choice-solution for a waypoint.
 * 
 * In contrary to a Textsolution, there may be given more than one solution
 *
 */
public class SolveMultipleChoiceController extends AbstractDialogWaypointSolveUseCaseController {

	private static final String LOG_TAG = SolveMultipleChoiceController.class.getName();
	private Integer waypointId;

	public SolveMultipleChoiceController(Activity activity, Integer waypointId) {
		super(activity, waypointId);
		this.waypointId = waypointId;
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		// solutions is the inherited list of answers chosen in the dialog.
		SolveRequestParamsHolder params = new SolveRequestParamsHolder(getActivity(), waypointId, solutions);

		WaypointDB waypoint = getWaypoint(waypointId);
		if (waypoint != null) {
			// Each chosen answer becomes a key with the value true, so ["A","C"] gives
			// {"A":true,"C":true}; repeated answers collapse into one key, and input_json is added
			// only when the waypoint exists locally.
			JSONObject json = new JSONObject();
			for (String answer : solutions) {
				try {
					json.put(answer, true);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Could not add json input.", e);
				}
			}
			params.setParameter("input_json", json.toString());
		}

		return params;
	}

}
