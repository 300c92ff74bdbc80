/*
 * Checks in a waypoint by scanning an AR target, with only the target linked to that waypoint
 * allowed. A scan that resolves to a different waypoint is rejected with an alert, while a match
 * hands the waypoint id to CheckInController.
 */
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

public class CheckinARWaypointController extends AbstractARController<Integer> {

	private final static String LOG_TAG = CheckinARWaypointController.class
			.getName();
	private final Integer waypointId;

	public CheckinARWaypointController(Activity activity, Integer waypointId) {
		super(activity);
		this.waypointId = waypointId;
		// If the waypoint is unknown, no allowed-element list is set here.
		WaypointDB wp = getWaypoint(waypointId);
		if (wp != null) {
			setAllowedElements(new ArrayList<String>(Collections
					.singletonList(wp.getArRemoteId())));
		}
	}

	@Override
	protected Integer parseAROutcome(ScanAROutcome outcome)
			throws InvalidARException {
		// A missing outcome yields null, which marks the scan as rejected.
		if (outcome == null) {
			return null;
		}

		// The scanned remote id is mapped to a waypoint id, and the two ids are compared as int
		// values rather than as Integer objects.
		if (getWaypointFromAROutcomeCheckIn(outcome.getRemoteId()).intValue() != waypointId
				.intValue()) {
			Util.showErrorAlert(
					R.string.qr_another_qr,
					new InvalidARException(
							"The waypointId stored in the QR code does not match the waypoint to check in."),
					getActivity());
			// Returning null stops the flow without starting a check-in.
			return null;
		}
		return waypointId;
	}

	@Override
	protected void executeSuccessorController(Integer myOutcome)
			throws UseCaseControllerException {
		new CheckInController(getActivity(), myOutcome).execute();
	}

}
