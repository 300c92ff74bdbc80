/*
 * QR-code check-in button that plugs a CheckinQRWaypointByQRCodeController into the shared
 * check-in flow. The flow checks that the event is active, then vibrates and runs it for this
 * waypoint.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.usecasecontroller.CheckinQRWaypointByQRCodeController;
import com.caltelin.tabgame.usecasecontroller.IUseCaseController;

public class QRCodeQuestCheckInClickListener extends AbstractQuestCheckInClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QRCodeQuestCheckInClickListener.class.getName();

	public QRCodeQuestCheckInClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	protected IUseCaseController createController(Activity activity, WaypointDB waypoint) {
		// Built from the stored activity and waypoint id; the waypoint argument is ignored.
		return new CheckinQRWaypointByQRCodeController(getActivity(), getWaypointId());
	}
}
