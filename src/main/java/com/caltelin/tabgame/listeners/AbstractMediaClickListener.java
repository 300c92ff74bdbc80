/*
 * Handles taps on media-style quest answers. While the event is active and time has not run out,
 * each tap vibrates and executes the controller a subclass assigns. When the timer expires,
 * timeIsUp sets a flag that blocks later taps. It then submits an empty text answer through a new
 * SolveTextController for the same waypoint.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.AbstractActivityFirstUseCaseController;
import com.caltelin.tabgame.usecasecontroller.SolveTextController;

import java.util.LinkedList;

public class AbstractMediaClickListener<C extends AbstractActivityFirstUseCaseController> extends BaseQuestClickListener {

	private static final String LOG_TAG = AbstractMediaClickListener.class.getName();

	/**
	 * Subclass constructors assign this after super returns, and onClick calls it with no null
	 * check, so it must be set before the first tap.
	 */
	protected C controller;

	/**
	 * Once set to true it never resets for this listener, so every later tap returns silently
	 * after the event check.
	 */
	private boolean timeIsUp = false;

	public AbstractMediaClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	public void onClick(View v) {
		if (!eventIsActive()) {
			Util.showAlertOkay(getActivity(), getActivity().getResources().getString(R.string.error_code_event_is_inactive), "");
			return;
		}

		// After expiry a tap only passes the event check and does nothing else, with no vibration
		// or alert.
		if (!timeIsUp) {
			try {
				Util.singleButtonVibration(v.getContext());
				controller.execute();
			} catch (UseCaseControllerException e) {
				Util.showErrorAlert(e, getActivity());
			}
		}
	}

	@Override
	public void timeIsUp() {
		if (!eventIsActive()) {
			Util.showAlertOkay(getActivity(), getActivity().getResources().getString(R.string.error_code_event_is_inactive), "");
			return;
		}

		timeIsUp = true;
		sendEmptySolution();
	}

	private void sendEmptySolution() {
		// The controller receives a list holding one empty string, so the waypoint is submitted
		// with no answer content.
		sendTextSolution("");
	}

	private void sendTextSolution(String text) {
		LinkedList<String> params = new LinkedList<String>();
		params.add(text);
		SolveTextController controller = new SolveTextController(getActivity(), getWaypointId());
		controller.setSolutions(params);
		try {
			controller.execute();
		} catch (UseCaseControllerException e) {
			// Failures here are only logged, unlike the tap path, which shows an error alert.
			Log.e(LOG_TAG, "", e);
		}
	}
}
