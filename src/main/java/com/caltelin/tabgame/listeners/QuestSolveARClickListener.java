/*
 * Media-answer listener whose taps run a SolveARController for the waypoint. On expiry the base
 * class submits an empty text answer instead.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.SolveARController;

public class QuestSolveARClickListener extends AbstractMediaClickListener<SolveARController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolveARClickListener.class.getName();

	public QuestSolveARClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		this.controller = new SolveARController(getActivity(), waypointId);
	}
}
