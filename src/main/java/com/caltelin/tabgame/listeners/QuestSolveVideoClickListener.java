/*
 * Media-answer listener whose taps run a TakeVideoController for the waypoint. On expiry the base
 * class submits an empty text answer instead.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.TakeVideoController;

public class QuestSolveVideoClickListener extends AbstractMediaClickListener<TakeVideoController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolveVideoClickListener.class.getName();

	public QuestSolveVideoClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		this.controller = new TakeVideoController(getActivity(), waypointId);
	}
}
