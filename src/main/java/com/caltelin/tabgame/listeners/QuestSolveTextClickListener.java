/*
 * Text-answer listener that sends the dialog's answers to a SolveTextController. The base class
 * fills in empty input and handles expiry.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.SolveTextController;

public class QuestSolveTextClickListener extends BaseTextQuestClickListener<SolveTextController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolveTextClickListener.class.getName();

	public QuestSolveTextClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		this.controller = new SolveTextController(getActivity(), getWaypointId());
	}
}
