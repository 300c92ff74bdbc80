package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

/**
 * Controller class for solving a text question regarding a waypoint.
 * 
 *
 */
public class SolveTextController extends AbstractDialogWaypointSolveUseCaseController {

	private static final String LOG_TAG = SolveTextController.class.getName();

	public SolveTextController(Activity activity, Integer waypointId) {
		// All solve behaviour is inherited; SolveQRController and SolveARController reuse this
		// class.
		super(activity, waypointId);
	}


}
