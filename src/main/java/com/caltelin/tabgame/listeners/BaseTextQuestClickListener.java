/*
 * Drives text-style quest answers through a SolutionDialogNew. The constructor prepares the dialog
 * only when the waypoint, its quest and the quest's solutions all exist. A tap opens the dialog on
 * a Quest activity. The answers come back through call, which normalises them and hands them to
 * the controller a subclass assigns. timeIsUp marks both the controller and the dialog as expired,
 * and later taps repeat that expiry handling instead of opening the dialog.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyStringArrayEvent;
import com.caltelin.tabgame.dialogs.SolutionDialogNew;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.AbstractDialogWaypointSolveUseCaseController;

import java.util.LinkedList;

public abstract class BaseTextQuestClickListener<C extends AbstractDialogWaypointSolveUseCaseController> extends BaseQuestClickListener implements MyStringArrayEvent {

	private static final String LOG_TAG = BaseTextQuestClickListener.class.getName();

	/**
	 * Subclass constructors assign this after this constructor returns; call and timeIsUp skip it
	 * when it is null.
	 */
	protected C controller;

	private boolean timeIsUp = false;
	/**
	 * Stays null when the waypoint data is incomplete, and then a tap only vibrates.
	 */
	private SolutionDialogNew solutionDialog;

	public BaseTextQuestClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		WaypointDB waypoint = getWaypoint();
		if (waypoint == null || waypoint.getQuest() == null || waypoint.getQuest().getSolutions() == null) {
			// This early return leaves solutionDialog null; onClick and timeIsUp both check for
			// that.
			return;
		}
		this.timeIsUp = false;
		this.solutionDialog = new SolutionDialogNew();
		// Passing this gives the dialog a MyStringArrayEvent to deliver the entered answers to.
		this.solutionDialog.setInitParams(getActivity(), waypoint, this);
	}

	@Override
	public void onClick(View v) {
		if (!eventIsActive()) {
			Util.showAlertOkay(getActivity(), getActivity().getResources().getString(R.string.error_code_event_is_inactive), "");
			return;
		}

		Util.singleButtonVibration(v.getContext());
		if (timeIsUp) {
			// After expiry each tap runs timeIsUp again, which repeats the event check and
			// notifies the controller and dialog once more.
			timeIsUp();
		} else if (getActivity() instanceof Quest) {
			// Guards against showing the same fragment twice, for example after a quick double
			// tap.
			if (this.solutionDialog != null && this.solutionDialog.getDialog() != null && this.solutionDialog.getDialog().isShowing()) {
				Log.i(LOG_TAG, "Fragment is already visible!");
			} else if (this.solutionDialog != null) {
				try {
					this.solutionDialog.show(((Quest) getActivity()).getSupportFragmentManager(), "SOLUTION_FRAGMENT");
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "", e);
				}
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
		if (this.controller != null) {
			this.controller.setTimeIsUp();
		}
		if (this.solutionDialog != null) {
			this.solutionDialog.timeIsUp();
		}

	}

	@Override
	public void call(LinkedList<String> data) {
		if (!eventIsActive()) {
			Util.showAlertOkay(getActivity(), getActivity().getResources().getString(R.string.error_code_event_is_inactive), "");
			return;
		}

		LinkedList<String> params = data;
		// For example, null data or an empty list both become a list holding one empty string, so
		// the controller always gets at least one solution.
		if (params == null) {
			params = new LinkedList<String>();
		}
		if (params.isEmpty()) {
			params.add("");
		}
		if (this.controller != null) {
			this.controller.setSolutions(params);
			try {
				this.controller.execute();
			} catch (UseCaseControllerException e) {
				// Submission errors are only logged, with no alert to the user.
				Log.e(LOG_TAG, "", e);
			}
		}
	}
}
