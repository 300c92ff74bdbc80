package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.ScanAROutcome;
import com.caltelin.tabgame.exceptions.InvalidARException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * 
 * Controller for solving an waypoint with augmented reality
 *
 */
public class SolveARController extends AbstractARController<Integer> {

	private static final String LOG_TAG = SolveARController.class.getName();
	private Integer waypointId;

	/**
	 * Set by parseAROutcome and sent later as the text solution. It stays empty until an outcome
	 * has been parsed.
	 */
	private String remoteId = "";

	/**
	 * Sets up the AR check for the given waypoint.
	 * 
	 * @param activity
	 *            The activity.
	 * @param waypointId
	 *            Id of the waypoint. It is needed for the respective callbacks.
	 */
	public SolveARController(Activity activity, Integer waypointId) {
		super(activity);
		this.waypointId = waypointId;

		// Error text used by the base class for an element outside the allowed list.
		this.errorMsgResource = R.string.ar_another_ar;

		// the quest from a waypoint should have only one allowed AR element
		WaypointDB waypoint = getWaypoint(waypointId);
		// If the waypoint or its quest is missing, no allowed elements are set here.
		if (waypoint != null && waypoint.getQuest() != null) {
			setAllowedElements(new ArrayList<String>(Collections.singletonList(waypoint.getQuest().getArSolutionId())));
		}
	}

	@Override
	protected Integer parseAROutcome(ScanAROutcome outcome) throws InvalidARException {
		if (outcome == null) {
			// No scan result yields null, which marks the scan as rejected.
			return null;
		} else {
			remoteId = outcome.getRemoteId();
			// Check that the AR element belongs to this waypoint.
			if (getWaypointFromAROutcomeQuest(remoteId) == waypointId.intValue()) {
				return waypointId;
			} else {
				// An element whose quest belongs to another waypoint shows an alert and yields
				// null.
				Util.showErrorAlert(
						R.string.ar_another_ar,
						new InvalidARException("The waypointId returned from the AR emelemt does not match the waypoint to check in."),
						getActivity());
				return null;
			}

		}
	}

	@Override
	protected void executeSuccessorController(Integer outcome) throws UseCaseControllerException {
		// AR is done, so the remote id is sent as text solution
		SolveTextController solveTextController = new SolveTextController(getActivity(), outcome);

		LinkedList<String> solutions = new LinkedList<String>();
		// The remote id from the last parsed outcome is the only solution sent.
		solutions.add(remoteId);

		solveTextController.setSolutions(solutions);
		solveTextController.execute();

	}

}
