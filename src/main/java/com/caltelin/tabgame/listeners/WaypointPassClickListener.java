/*
 * Passes a waypoint. Each tap, while the event is active, vibrates and executes a
 * WaypointPassController, and controller errors are shown as an alert. Unlike the solve listeners
 * there is no timer, so the base timeIsUp stays a no-op.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;
import android.view.View;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.WaypointPassController;

public class WaypointPassClickListener extends BaseQuestClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = WaypointPassClickListener.class.getName();

	private WaypointPassController controller;

	public WaypointPassClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		// Created once here and reused on every tap of this listener.
		this.controller = new WaypointPassController(getActivity(), waypointId);
	}

	@Override
	public void onClick(View v) {
		if (!eventIsActive()) {
			Util.showAlertOkay(getActivity(), getActivity().getResources().getString(R.string.error_code_event_is_inactive), "");
			return;
		}

		try {
			Util.singleButtonVibration(v.getContext());
			controller.execute();
		} catch (UseCaseControllerException e) {
			Util.showErrorAlert(e, getActivity());
		}
	}

}
