/*
 * Template for check-in buttons. The constructor asks the subclass for a use-case controller once
 * and keeps it for the listener's lifetime. Each tap checks that the event is active before
 * vibrating and executing that controller. Subclasses can override startController to add
 * conditions before delegating back here.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;
import android.view.View;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.IUseCaseController;

public abstract class AbstractQuestCheckInClickListener extends BaseQuestClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = AbstractQuestCheckInClickListener.class.getName();
	
	private final IUseCaseController controller;

	protected AbstractQuestCheckInClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
		// createController runs during this constructor, before subclass fields are initialised;
		// the shown implementations use only getActivity and getWaypointId.
		controller = createController(getActivity(), getWaypoint());
	}
	
	protected IUseCaseController getController() {
		return controller;
	}
	
	@Override
	public void onClick(View v) {
		if (!eventIsActive()) {
			Util.showAlertOkay(getActivity(), getActivity().getString(R.string.error_code_event_is_inactive), "");
			return;
		}
		startController();
	}
	
	protected void startController() {
		try {
			Util.singleButtonVibration(getActivity());
			getController().execute();
		} catch (UseCaseControllerException e) {
			// Controller failures reach the user as an error alert and do not propagate out of the
			// click.
			Util.showErrorAlert(e, getActivity());
		}		
	}
	
	protected abstract IUseCaseController createController(Activity activity, WaypointDB waypoint); 
}
