package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.QuestList;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.PasswordInformation;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.response.CheckInResponse;
import com.caltelin.tabgame.response.CheckInResponseFactory;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.WebViewUtil;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import java.util.ArrayList;

/**
 * The Class SelectWaypointByPassword selects a waypoint by its password and starts the Quest activity.
 */
public class SelectWaypointByPassword extends AbstractPasswordController {

	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = SelectWaypointByPassword.class.getName();

	/**
	 * Instantiates a new select waypoint by password controller.
	 * 
	 * @param activity
	 *            the activity
	 */
	public SelectWaypointByPassword(Activity activity) {
		super(activity);
	}


	/**
	 * The Waypoint with the passed password is looked up and its successor controller is started
	 */
	@Override
	protected String evalPassword(PasswordInformation passwordInformation) {

		// There are three results: null for a missing password, "" when no waypoint matches, and
		// the password itself on a match.
		String password = passwordInformation.getPassword();
		if (password==null) {
			return null;
		}

		// Visible waypoints are searched first. The hidden list is searched only when none of them
		// matches.
		WaypointDB checkInTarget = findWaypointId(password, TGWaypointList.getInstance().getWaypointList());
		// otherwise search the hidden waypoints
		if (checkInTarget == null) {
			checkInTarget = findWaypointId(password, TGWaypointList.getInstance().getHiddenWaypointList());
		} 

		if (checkInTarget!=null) {
			try {
				// A failing successor controller is only logged; the password still counts as
				// matched.
				executeSuccessorController(checkInTarget);
			} catch (UseCaseControllerException e) {
				Log.e(LOG_TAG, "", e);
			}
			return password;
		}
		return "";
	}

	@Override
	protected void resumeAfterInteraction(PasswordInformation userInput,
			boolean isCanceled) throws UseCaseControllerException,
			NoSDCardException {
		// isCanceled is always passed to the base class as false.
		super.resumeAfterInteraction(userInput, false);
	}

	@Override
	protected void displayResponseContent(CheckInResponse content)
			throws UseCaseControllerException {
		// nothing to do
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		return null; // nothing to do
	}

	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return null; // nothing to do
	}

	@Override
	protected CheckInResponseFactory getResponseFactory() {
		return null; // nothing to do
	}

	/**
	 * Execute next controller after successful checkin.
	 * 
	 * @param checkInTarget
	 *            the waypoint in which check in was successful
	 * @throws UseCaseControllerException
	 *             the use case controller exception
	 */
	private void executeSuccessorController(WaypointDB checkInTarget)
			throws UseCaseControllerException {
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
				WebViewUtil.showAfterAnswerText(checkInTarget.getText(), checkInTarget.getTitle());
			}
		} else {
			// The check-in is recorded in the game log before the Quest activity opens.
			checkInDone(checkInTarget);
			// start Quest activity
			new SelectWaypointController(getActivity(), checkInTarget.getWaypointId(), checkInTarget.isHidden()).execute();
		}
	}

	/**
	 * Check in done and adds a new entry in the game logs if not already done.
	 * 
	 * @param waypoint
	 *            the waypoint to set the status
	 */
	private void checkInDone(WaypointDB waypoint) {
		if (waypoint == null) {
			return;
		}
		GameLog gameLog = GameLogPreference.getInstance()
				.getGamelogOfWaypointOrCreateANewEntry(waypoint);
		gameLog.setQrCheckInDone(true);
		// save the game log
		GameLogPreference.getInstance().saveGamelog(gameLog);
	}

	/**
	 * Searches the waypoint for the requested password and returns it after successful match.
	 * 
	 * @param waypointPassword
	 *            the waypoint password
	 * @param wpList
	 *            the waypoints to search
	 * @return the matching waypoint, active ones preferred, or null if not found
	 */
	private WaypointDB findWaypointId(String waypointPassword, ArrayList<WaypointDB> wpList) {
		WaypointDB correctWpPwd = null;
		// Null entries and waypoints with other check-in types are skipped. The first active match
		// is returned at once; otherwise the last inactive match is returned. For example, solved
		// A, solved B and active C with the same password give C, while solved A and solved B give
		// B.
		for (WaypointDB waypoint : wpList) {
			if (waypoint != null) {
				if (waypoint.getCheckInType().equals(CheckInType.withPassword)) {
					// check password
					if (waypoint.getPassword().equals(waypointPassword)) {
						// prefer active ones
						if (waypoint.getStatus().equals(WaypointStatus.aktiv)) {
							return waypoint;
						} else {
							correctWpPwd = waypoint;
						}
					}
				}
			}
		}
		return correctWpPwd;
	}
}
