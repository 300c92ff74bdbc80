/*
 * Text-answer listener that sends the dialog's answers to a SolveQRController. The base class
 * fills in empty input and handles expiry.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.SolveQRController;

public class QuestSolveQRClickListener extends BaseTextQuestClickListener<SolveQRController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolveQRClickListener.class.getName();

	public QuestSolveQRClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		this.controller = new SolveQRController(getActivity(), getWaypointId());
	}
}
