package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

/**
 * 
 * Controller for solving an waypoint with a QR-Code
 *
 */
public class SolveQRController extends SolveTextController {

	private static final String LOG_TAG = SolveQRController.class.getName();

	/**
	 * NOTE: The implementation hasn't any class variables
	 * 
	 * @param activity
	 *            The activity.
	 * @param waypointId
	 *            Id of the waypoint. It is needed for the respective callbacks.
	 */
	public SolveQRController(Activity activity, Integer waypointId) {
		// All behaviour comes from SolveTextController; the scanned code is handled as a text
		// solution.
		super(activity, waypointId);
	}

}
