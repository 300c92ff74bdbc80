/*
 * Plain check-in button that plugs a CheckInController into the shared check-in flow.
 * IBeaconCheckInClickListener builds on it by adding a distance gate.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.usecasecontroller.CheckInController;
import com.caltelin.tabgame.usecasecontroller.IUseCaseController;

public class StandardQuestCheckInClickListener extends AbstractQuestCheckInClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = StandardQuestCheckInClickListener.class.getName();

	public StandardQuestCheckInClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	protected IUseCaseController createController(Activity activity, WaypointDB waypoint) {
		// Built from the stored activity and waypoint id; the waypoint argument is ignored.
		return new CheckInController(getActivity(), getWaypointId());
	}
}
