/*
 * Base for waypoint-bound click listeners. It holds the activity and waypoint id, resolves the
 * waypoint from the TGWaypointList singleton on each call, and checks whether the event is active
 * through EventPreference. Its own onClick only tells the user the operation is not allowed.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.Util;

public class BaseQuestClickListener implements View.OnClickListener {

	private static final String LOG_TAG = BaseQuestClickListener.class.getName();

	private Activity activity;
	private final Integer waypointId;
	/**
	 * Custom refusal text; when null, onClick falls back to the operation_not_allowed string.
	 */
	protected String message;

	public BaseQuestClickListener(Integer waypointId, Activity activity) {
		this.waypointId = waypointId;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Log.i(LOG_TAG, "operation_not_allowed");
		if (message != null) {
			Util.showAlertOkayWithoutTitle(activity, message);
		} else {
			Util.showAlertOkayWithoutTitle(activity, activity.getString(R.string.operation_not_allowed));
		}
	}

	protected Integer getWaypointId() {
		return this.waypointId;
	}

	/**
	 * Does nothing here; the timed solve listeners override it.
	 */
	public void timeIsUp() {

	}

	protected WaypointDB getWaypoint() {
		// Looked up on every call rather than cached, so status changes are seen; callers here
		// treat null as a missing waypoint.
		return TGWaypointList.getInstance().getById(waypointId);
	}

	protected Activity getActivity() {
		return this.activity;
	}

	protected boolean eventIsActive() {
		// Subclasses refuse a tap or callback with the inactive-event alert when this returns
		// false.
		return EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(getActivity());
	}
}
