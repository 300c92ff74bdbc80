/*
 * Password check-in button that plugs a CheckInWaypointByPasswordController into the shared
 * check-in flow. The flow checks that the event is active, then vibrates and runs it for this
 * waypoint.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.usecasecontroller.CheckInWaypointByPasswordController;
import com.caltelin.tabgame.usecasecontroller.IUseCaseController;

public class PWQuestCheckInClickListener extends AbstractQuestCheckInClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = PWQuestCheckInClickListener.class.getName();

	public PWQuestCheckInClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	protected IUseCaseController createController(Activity activity, WaypointDB waypoint) {
		// Built from the stored activity and waypoint id; the waypoint argument is ignored.
		return new CheckInWaypointByPasswordController(getActivity(), getWaypointId());
	}
}
