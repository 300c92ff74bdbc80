package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.enums.VotingType;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class SolveVotingController extends AbstractDialogWaypointSolveUseCaseController {
	private static final String LOG_TAG = SolveVotingController.class.getName();

	private Integer waypointId;
	
	public SolveVotingController(Activity ctx, Integer mWaypointId) {
		super(ctx, mWaypointId);
		this.waypointId = mWaypointId;
	}
	
	/**
	 * Reads the solution string to get the real solution and the input for marks
	 * @return
	 */
	@Override
	protected IParamsHolder<Activity> getParams() {
		SolveRequestParamsHolder retval = new SolveRequestParamsHolder(getActivity(), waypointId, solutions);
		WaypointDB waypoint = getWaypoint(waypointId);
		// in case of voting we have to add json input variable
		if (waypoint != null && waypoint.getQuest() != null && waypoint.getQuest().getLsgType() != null
				&& waypoint.getQuest().getLsgType().equals(QuestType.voting)) {
			JSONObject object = new JSONObject();
			// fill the jsonobject
			VotingType summary = waypoint.getQuest().getVotingType();
			// MC maps each chosen solution to true, so duplicate solutions collapse into one key.
			if (summary.equals(VotingType.MC)) {
				// only take the solution strings
				for (String solution : solutions) {
					try {
						object.put(solution, true);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Could not add json input.", e);
					}
				}
			} else if (summary.equals(VotingType.Thumbs) || summary.equals(VotingType.Smileys) || summary.equals(VotingType.Stars)) {
				// add the marks
				for (String solution : solutions) {
					try {
						// Rated solutions carry their marks: "Red(3/5)" becomes key "Red" with 3,
						// and "Blue(4)" becomes "Blue" with 4. When two stripped keys are equal,
						// the last mark wins.
						object.put(getSolutionWithoutMarks(solution), getMarks(solution));
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Could not add json input.", e);
					}
				}
			}
			// Any other voting type, or no solutions at all, still sends the empty object "{}".
			retval.setParameter("input_json", object.toString());
		}
		return retval;
	}
	
	/**
	 * reads the number between "(" and "/" (or the end of the solution before the closing bracket)
	 * @return
	 */
	private int getMarks(String solution) {
		int retval = 0;
		int startIndex = solution.lastIndexOf("(");
		int endIndex = solution.lastIndexOf("/");
		
		// A "(" counts only within the last five characters; otherwise the mark is 0, as it is for
		// a number that cannot be parsed. Index errors are logged with the waypoint context and
		// rethrown.
		if (startIndex != -1 && startIndex >= solution.length()-5) {
			try {
				if (endIndex > startIndex) {
					retval = Integer.parseInt(solution.substring(startIndex+1, endIndex));
				} else {
					retval = Integer.parseInt(solution.substring(startIndex+1, solution.length()-1));
				}
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, "Could not parse marks", e);
			} catch (IndexOutOfBoundsException e) {
				Log.e(LOG_TAG, "--getMarks: " + solution);
				WaypointDB waypoint = getWaypoint(waypointId);
				Log.e(LOG_TAG, "--waypoint: " + waypoint);
				Log.e(LOG_TAG, "--qyest: " + waypoint.getQuest());
				Log.e(LOG_TAG, "--votingType: " + waypoint.getQuest().getVotingType());
				throw e;
			}
		}
		return retval;
	}
	
	/**
	 * Returns the solution string without marks. Counterpart of {@link #getMarks(String)}
	 * @param solution
	 * @return
	 */
	private String getSolutionWithoutMarks(String solution) {
		int startIndex = solution.lastIndexOf("(");
		// Uses the same five-character rule as getMarks, but a "(" at index 0 leaves the string
		// whole.
		return ((startIndex>=1 && startIndex>=solution.length()-5)?solution.substring(0, startIndex):solution);
	}
}
