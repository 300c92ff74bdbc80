/*
 * Checks in a waypoint by QR code. The waypoint id read from the scanned code must equal the id
 * this controller was created for. On a match the id goes to CheckInController; otherwise an alert
 * is shown and null is returned, so no check-in starts.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.ScanQRCodeOutcome;
import com.caltelin.tabgame.exceptions.InvalidQRCodeException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.system.Util;

public class CheckinQRWaypointByQRCodeController extends
		AbstractQRCodeController<Integer> {

	private final static String LOG_TAG = CheckinQRWaypointByQRCodeController.class
			.getName();
	private final Integer waypointId;

	public CheckinQRWaypointByQRCodeController(Activity activity,
			Integer waypointId) {
		super(activity);
		this.waypointId = waypointId;
	}

	@Override
	protected Integer parseQRCode(ScanQRCodeOutcome outcome)
			throws InvalidQRCodeException {
		// For example, a code carrying id 12, scanned for waypoint 7, shows the "another QR"
		// error.
		if (readWaypointIdFromQRCode(outcome) != waypointId.intValue()) {
			Util.showErrorAlert(
					R.string.qr_another_qr,
					new InvalidQRCodeException(
							"The waypointId stored in the QR code does not match the waypoint to check in."),
					getActivity());
			return null;
		}
		return waypointId;
	}

	@Override
	protected void executeSuccessorController(Integer myOutcome)
			throws UseCaseControllerException {
		new CheckInController(getActivity(), myOutcome).execute();
	}

}
