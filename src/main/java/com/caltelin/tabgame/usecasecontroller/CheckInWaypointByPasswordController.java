/*
 * Checks in the current waypoint once the player's password matches the waypoint's stored
 * password, then reports the check-in to the server or records it on the device. A matching
 * password lets the superclass continue, and the use case picked by getUseCase decides whether the
 * server must confirm the check-in. After a successful response, or an offline fallback while the
 * event is active, checkinOffline writes the check-in time to the game log and initView marks the
 * waypoint checked in and refreshes a visible Quest screen. Server error codes are handled by the
 * listener that preExecute installs.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.EasyLogin;
import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.listeners.LoginClickListener;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.PasswordInformation;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.response.CheckInResponse;
import com.caltelin.tabgame.response.CheckInResponseFactory;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper.UseCase;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.util.Date;
import java.util.Map;

/**
 * This class checks in a waypoint if the password dialog is successful.
 */

public class CheckInWaypointByPasswordController extends
		AbstractPasswordController {

	private static final String LOG_TAG = CheckInWaypointByPasswordController.class
			.getSimpleName();

	public CheckInWaypointByPasswordController(Activity activity, int wpId) {
		super(activity, wpId);
	}

	@Override
	protected String evalPassword(PasswordInformation pi) {
		  // A missing typed password yields null, and so does a missing waypoint below.
		  if(pi == null || pi.getPassword() == null){
			  return null;
		  }
				WaypointDB wp = getWaypoint(getWaypointId());
		  if(wp == null){
			  return null;
		  }
		  // The comparison ignores case, so a stored "Tiger" and a typed "tiger" return "tiger".
		  // Any mismatch returns an empty string rather than null, which gives the superclass
		  // three distinct results.
		  return wp.getPassword().equalsIgnoreCase(pi.getPassword()) ? pi.getPassword() : "";
			
	

	}

	@Override
	protected void resumeAfterInteraction(PasswordInformation pi,
			boolean isHandledSuccessfully) throws UseCaseControllerException,
			NoSDCardException {

		// Passes true whatever isHandledSuccessfully says, so the superclass always carries on as
		// if the interaction succeeded.
		super.resumeAfterInteraction(pi, true);

	}

	@Override
	protected CheckInResponseFactory getResponseFactory() {
		return new CheckInResponseFactory();
	}

	@Override
	protected void onExceptionResponse(DorvarioException e, UseCase useCase) {
		super.onExceptionResponse(e, useCase);
	}

	@Override
	protected void onErrorResponse(ErrorResponse response)
			throws UseCaseControllerException {
		// The waypoint list is reloaded before the shared error handling runs.
		refreshWaypointList();
		super.onErrorResponse(response);

	}

	@Override
	protected void onOfflineResponse(OfflineClientException e, UseCase usecase) {
		super.onOfflineResponse(e, usecase);

		// When the server must confirm the check-in, an offline client cannot check in. The
		// failure is reported as an exception and the method returns before the waypoint is
		// marked.
		if (EventPreference.getInstance().getEventResponse()
				.forceToSyncWithServer()) {
			super.onExceptionResponse(e, usecase);
			return;
		} else {
			// The call updates the event's active flag from the current time and returns whether
			// the event is active. Only then is the check-in logged on the device.
			if (EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(
					getActivity())) {
				checkinOffline();
			} else {
				Util.showAlertOkay(
						getActivity(),
						getActivity()
								.getResources()
								.getString(
										R.string.error_code_event_is_inactive),
						"");
			}
		}
		// Reached from both non-forced branches, so the waypoint is marked checked in even after
		// the inactive-event alert.
		initView();
	}

	@Override
	protected void displayResponseContent(CheckInResponse jsonResponse)
			throws UseCaseControllerException {
		Log.e(LOG_TAG, "displayResponseContent: " + jsonResponse);
		// A check-in confirmed by the server is also written to the local game log, so the online
		// and offline paths leave the same local state.
		checkinOffline();
		initView();
	}

	@Override
	protected void preExecute() throws UseCaseControllerException {
		super.preExecute();
		getErrorHandler().setOnAfterErrorListener(
				new AbstractResponseHandler.IOnAfterErrorListener() {

					@Override
					public void onAfterError(ErrorResponse errorResponse) {
						if (errorResponse != null) {
							Map<String, String> errors = errorResponse
									.getErrors();
							// containsValue searches the values of the error map, so these codes
							// match whichever field the server reported them under.
							if (errors.containsValue("max_points_reached")) {
								// Players whose settings enable easy login go back to that screen
								// with a failed-authentication flag. Everyone else, including
								// players with no stored settings, gets the regular login screen.
								if(PersonSettingsPreference.getInstance()
										.getPersonSettingsResponse(getActivity()) != null &&
										PersonSettingsPreference.getInstance()
								.getPersonSettingsResponse(getActivity())
								.isEasyLogin()){
									Intent intent = new Intent(getActivity(), EasyLogin.class);
									intent.putExtra("KEY_AUTHENTICATION_FAILED", true);
									getActivity().startActivity(intent);
								}else {
									LoginClickListener.showLoginScreen(getActivity(), true);
								}
							} else if (errors.containsValue("event_is_inactive")) {
								if (EventPreference.getInstance()
										.getEventResponse() != null) {
									EventPreference.getInstance()
											.getEventResponse()
											.setActive(false);
								}
							} else if (errors.containsValue("cant_play_again") || errors.containsValue("combat_spot_already_solved")) {
								finishCurrentActivity();
							}
						}
					}
				});
	}

	@Override
	protected boolean showProgressbarWhileLoading() {
		EventResponse event = EventPreference.getInstance()
				.getEventResponse();
		// The progress bar shows only when the server must confirm the check-in.
		return (event != null && event.forceToSyncWithServer());
	}

	private void checkinOffline() {
		WaypointDB wp = getWaypoint(getWaypointId());
		if (wp == null) {
			return;
		}

		// Reuses the waypoint's existing game-log entry or creates a new one, and stamps it with
		// server time rather than device time.
		GameLog gamelog = GameLogPreference.getInstance()
				.getGamelogOfWaypointOrCreateANewEntry(wp);
		Date currentServerTime = EventPreference.getInstance()
				.getCurrentServerTime(getDecorView().getContext());

		gamelog.setCheckin(currentServerTime);
		// The quest check-in time is set only once, because a positive timestamp from an earlier
		// check-in is kept. The game-log check-in time, by contrast, is overwritten each time.
		if(wp.getQuestCheckinTimeStamp() <= 0){
			wp.setQuestCheckinTime(currentServerTime.getTime()) ;
		}
		GameLogPreference.getInstance().saveGamelog(gamelog);

	}

	private void initView() {
		WaypointDB wp = getWaypoint(getWaypointId());
		if (wp == null) {
			return;
		}
		wp.setCheckedIn(true);
		// Only a Quest screen in the foreground is refreshed here.
		if (ActivityUtil.getCurrentActivity() instanceof Quest) {
			Quest qstMain = (Quest) ActivityUtil.getCurrentActivity();
			qstMain.updateView(getWaypointId(), true);
		}
	}

	@Override
	protected UseCase getUseCase() {
		// This is the same forced-sync flag that controls the progress bar and the offline branch,
		// so the use case always agrees with them.
		if (EventPreference.getInstance().getEventResponse()
				.forceToSyncWithServer()) {
			return UseCase.CHECKIN_WP_FORCE;
		}
		return UseCase.CHECKIN_WP;
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		IParamsHolder<Activity> params = new ParamsHolder<Activity>(
				getActivity());
		// The server receives the waypoint id as a decimal string.
		params.setParameter("waypointID", getWaypointId().toString());
		return params;
	}

}
