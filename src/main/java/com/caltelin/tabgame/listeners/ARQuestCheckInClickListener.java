/*
 * Check-in button that plugs a CheckinARWaypointController into the shared check-in flow. A tap on
 * an active event vibrates and runs it for this waypoint.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.usecasecontroller.CheckinARWaypointController;
import com.caltelin.tabgame.usecasecontroller.IUseCaseController;

public class ARQuestCheckInClickListener extends AbstractQuestCheckInClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = ARQuestCheckInClickListener.class.getName();

	public ARQuestCheckInClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	protected IUseCaseController createController(Activity activity, WaypointDB waypoint) {
		return new CheckinARWaypointController(getActivity(), getWaypointId());
	}
}
