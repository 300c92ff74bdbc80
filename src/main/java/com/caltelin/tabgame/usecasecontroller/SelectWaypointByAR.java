package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.QuestList;
import com.caltelin.tabgame.ScanAROutcome;
import com.caltelin.tabgame.exceptions.InvalidARException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.WebViewUtil;

import java.util.ArrayList;

/**
 * The Class SelectWaypointByAR selects a waypoint by a scanned AR marker and starts the Quest activity.
 * 
 */
public class SelectWaypointByAR extends AbstractARController<WaypointDB> {

	
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = SelectWaypointByAR.class.getName();

	/**
	 * Instantiates a new select waypoint by AR controller.
	 * 
	 * @param activity
	 *            the activity
	 * @param extraInfos
	 *            the extra infos
	 */
	public SelectWaypointByAR(Activity activity, ArrayList<String> extraInfos) {
		super(activity, extraInfos);
	}

	@Override
	protected WaypointDB parseAROutcome(ScanAROutcome arOutcome)
			throws InvalidARException {
		// A null outcome yields null rather than an exception.
		if (arOutcome == null) {
			return null;
		}
		// get waypoint through id of AR itself
		WaypointDB waypoint = getActiveWaypointFromAROutcomeCheckIn(arOutcome.getRemoteId());
		// A remote id that matches no active waypoint is rejected as an invalid AR code.
		if (waypoint==null) {
			throw new InvalidARException("The AR remote Id '"
					+ arOutcome.getRemoteId()
					+ "' does not belong to a waypoint");
		}
		return waypoint;
	}

	@Override
	protected void executeSuccessorController(WaypointDB checkInTarget)
			throws UseCaseControllerException {
		
		if (checkInTarget == null) {
			throw new UseCaseControllerException(
					"Unable to find the waypoint since the id is null");
		}
		EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
		// A hidden waypoint in an event with auto check-in is treated differently. An active one
		// is checked in automatically, a solved one shows its after-answer text, and any other
		// status does nothing.
		if (checkInTarget.isHidden() && (eventResponse != null && eventResponse.getAutoCheckin())) {
			if(checkInTarget.getStatus().equals(WaypointStatus.aktiv)){
				// Auto check-in for secret waypoints
				AutoCheckInController autoCheckInController = new AutoCheckInController(getActivity(), checkInTarget.getWaypointId(), true);
				// The list callback is set only when the activity is a QuestList or a Quest.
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
			// The game log entry is saved before the Quest activity is started.
			checkInDone(checkInTarget);
			// start Quest activity
			new SelectWaypointController(getActivity(), checkInTarget.getWaypointId(), checkInTarget.isHidden()).execute();
		}
	}
	
	/**
	 * Check in done.
	 * 
	 * @param waypoint
	 *            the waypoint to check in
	 */
	private void checkInDone(WaypointDB waypoint) {
		// The same QR check-in flag is set for check-ins made by AR.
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
