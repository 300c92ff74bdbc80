/*
 * Text-answer listener that sends the dialog's answers to a SolveMultipleChoiceController. The
 * base class fills in empty input and handles expiry.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.SolveMultipleChoiceController;

public class QuestSolveMultipleChoiceClickListener extends BaseTextQuestClickListener<SolveMultipleChoiceController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolveMultipleChoiceClickListener.class.getName();

	public QuestSolveMultipleChoiceClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		// Assigned after super returns, so the base constructor's dialog set-up runs first.
		this.controller = new SolveMultipleChoiceController(getActivity(), getWaypointId());
	}

}
