/*
 * Adds a beacon range gate in front of the standard check-in, so the CheckInController runs only
 * when the waypoint is close enough.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.Util;

public class IBeaconCheckInClickListener extends StandardQuestCheckInClickListener {

	public IBeaconCheckInClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	protected void startController() {
		WaypointDB waypoint = getWaypoint();
		if (waypoint == null) {
			// A missing waypoint ends the tap silently.
			return;
		}
		float distance = waypoint.getDistance();
		// There are three cases. A valid beacon reading within MIN_IBEACON_CHECKIN_DISTANCE checks
		// in. Being within that distance but without a valid beacon reading shows the
		// beacon-missing alert. Any larger distance shows quest_not_in_range, filled with the
		// waypoint's current range.
		if (waypoint.isValidBeaconDistance() && distance <= Constants.MIN_IBEACON_CHECKIN_DISTANCE) {
			super.startController();
		} else if (distance <= Constants.MIN_IBEACON_CHECKIN_DISTANCE) {
			Util.showAlertOkay(getActivity(), getActivity().getString(R.string.quest_not_in_range_ibeacon_missing), "");
		} else {
			Util.showAlertOkayWithoutTitle(getActivity(), String.format(ActivityUtil.getCurrentActivity().getString(R.string.quest_not_in_range), waypoint.getCurrentRange(false)));
		}
	}
}
