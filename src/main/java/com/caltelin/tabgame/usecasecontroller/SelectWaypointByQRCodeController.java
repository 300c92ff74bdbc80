package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.QuestList;
import com.caltelin.tabgame.ScanQRCodeOutcome;
import com.caltelin.tabgame.exceptions.InvalidQRCodeException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.WebViewUtil;

/**
 * The Class SelectWaypointByQRCodeController selects a waypoint by a scanned QR code and starts the Quest activity.
 * 
 */
public class SelectWaypointByQRCodeController extends
		AbstractQRCodeController<WaypointDB> {

	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = SelectWaypointByQRCodeController.class
			.getName();

	/**
	 * Instantiates a new select waypoint by qrcode controller.
	 * 
	 * @param activity
	 *            the activity
	 */
	public SelectWaypointByQRCodeController(Activity activity) {
		super(activity);
	}

	@Override
	protected WaypointDB parseQRCode(ScanQRCodeOutcome qrCode)
			throws InvalidQRCodeException {
		// Check if this is a waypoint
		int waypointId = readWaypointIdFromQRCode(qrCode);
		// The waypoint id read from the code is looked up among visible waypoints first, then
		// among hidden ones.
		WaypointDB checkInTarget = TGWaypointList.getInstance().getById(waypointId);
		// If this is not a waypoint, maybe it is a hidden waypoint
		if (checkInTarget==null) {
			checkInTarget = TGWaypointList.getInstance().getHiddenWaypointById(waypointId);
			if (checkInTarget==null) {
				// An id found in neither list is rejected, and the exception message contains the
				// scanned content.
				throw new InvalidQRCodeException(
						"The QRCode '"
								+ qrCode.getContent(getActivity())
								+ "' does not contain a valid waypointId");
			}
		}
		return checkInTarget;
	}

	@Override
	protected void executeSuccessorController(WaypointDB checkInTarget)
			throws UseCaseControllerException {
		// A null target is rejected before any check-in state is touched.
		if (checkInTarget == null) {
			throw new UseCaseControllerException(
					"Unable to find the waypoint since the id is null");
		}
		EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
		// A hidden waypoint in an event with auto check-in is treated differently. An active one
		// is checked in automatically, a solved one shows its text, and other statuses do nothing.
		if (checkInTarget.isHidden() && (eventResponse != null && eventResponse.getAutoCheckin())) {
			if(checkInTarget.getStatus().equals(WaypointStatus.aktiv)){
				// Auto check-in for secret waypoints
				AutoCheckInController autoCheckInController = new AutoCheckInController(getActivity(), checkInTarget.getWaypointId(), true);
				if (getActivity() instanceof QuestList) {
					autoCheckInController
							.setWaypointListClb((QuestList) getActivity());
				} else if (getActivity() instanceof Quest) {
					autoCheckInController.setWaypointListClb((Quest) getActivity());
				} 
				autoCheckInController.execute();
			} else if(checkInTarget.getStatus().equals(WaypointStatus.geloest)){
				// waypoint already solved: show its text
				WebViewUtil.showAfterAnswerText(checkInTarget.getText(), checkInTarget.getTitle());
			}
		} else {
			// The check-in is recorded in the game log before the Quest activity opens.
			checkInDone(checkInTarget);
			// start Quest activity
			new SelectWaypointController(getActivity(), checkInTarget.getWaypointId(), checkInTarget.isHidden())
					.execute();
		}
	}

	/**
	 * Check in done.
	 * 
	 * @param waypoint
	 *            the waypoint to check in
	 */
	private void checkInDone(WaypointDB waypoint) {
		// The game log entry is fetched or created, flagged and saved, so repeated scans reuse the
		// same entry.
		if (waypoint == null) {
			return;
		}
		GameLog gameLog = GameLogPreference.getInstance()
				.getGamelogOfWaypointOrCreateANewEntry(waypoint);
		gameLog.setQrCheckInDone(true);
		// save the game log
		GameLogPreference.getInstance().saveGamelog(gameLog);
	}

}
