/*
 * Media-answer listener whose taps run a TakePhotoController for the waypoint. On expiry the base
 * class submits an empty text answer instead.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;

import com.caltelin.tabgame.usecasecontroller.TakePhotoController;

public class QuestSolvePhotoClickListener extends AbstractMediaClickListener<TakePhotoController> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = QuestSolvePhotoClickListener.class.getName();

	public QuestSolvePhotoClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		this.controller = new TakePhotoController(getActivity(), waypointId);
	}
}
