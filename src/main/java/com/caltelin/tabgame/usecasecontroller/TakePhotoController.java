/*
 * Takes a photo for one waypoint through the base photo flow, passes the waypoint id to the
 * started activity, and afterwards submits the image and its timestamp as that waypoint's solution
 * through SolvePhotoController.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.system.Util;

/**
 * Usecase controller for taking a photo and add it as solution.
 */
public class TakePhotoController extends
		AbstractTakePhotoController {

	private static final String LOG_TAG = TakePhotoController.class.getName();

	private Integer waypointId;

	public TakePhotoController(Activity activity, Integer waypointId) {
		super(activity);
		this.waypointId = waypointId;
	}

	 @Override
	 protected void setActivityExtras(Intent intent) {
	     intent.putExtra("waypointId", waypointId);
	 }
	
	@Override
	 void postProcessing() {
		// Nothing is submitted once Util.checkIfTimeIsUp reports true for this waypoint, even if a
		// photo was taken.
		if (Util.checkIfTimeIsUp(getActivity(), waypointId)) return;
		if (getImageFile() != null) {
			SolvePhotoController useCaseController = new SolvePhotoController(getActivity(), waypointId, getImageFile(), getImageTimestamp());
			try {
				useCaseController.execute();
			} catch (UseCaseControllerException e) {
				// A failed solve request is logged and not passed on to the caller.
				Log.e(LOG_TAG, "", e);
			}
		}
	}
}
