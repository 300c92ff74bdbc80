/*
 * Text-answer listener that sends the dialog's answers to a SolveVotingController. The base class
 * fills in empty input and handles expiry.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.SolveVotingController;

public class QuestSolveVotingClickListener extends BaseTextQuestClickListener<SolveVotingController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolveVotingClickListener.class.getName();

	public QuestSolveVotingClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		this.controller = new SolveVotingController(getActivity(), waypointId);
	}
}
