/*
 * Sends the pass request for one waypoint and applies the outcome on the device. The waypoint id
 * goes out as the "waypointID" parameter. A success response is written into the waypoint's
 * GameLog, and postPassWaypoint then copies it into the waypoint list, plays a sound and may show
 * a message alert. When offline, and the event does not force server sync, OfflineUtil solves the
 * quest locally and the same postPassWaypoint path runs. preExecute installs a listener, before
 * the request is sent, that closes the current activity on certain server error codes.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.SolveQuestResponse;
import com.caltelin.tabgame.response.SolveQuestResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.OfflineUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.SoundUtil;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

public class WaypointPassController extends AbstractServerRequestUseCaseController<SolveQuestResponse, SolveQuestResponseFactory> {

    private static final String LOG_TAG = WaypointPassController.class.getName();

    private Integer waypointId;
    /**
     * Controls the message alert in postPassWaypoint; it starts true, and
     * setShowWaypointDetailsView only ever sets it to false.
     */
    private boolean showWaypointDetailsView = true;

    public WaypointPassController(Activity activity, Integer waypointId) {
        super(activity);
        this.waypointId = waypointId;
    }

    @Override
    protected IParamsHolder<Activity> getParams() {
        ParamsHolder<Activity> params = new ParamsHolder<Activity>(getActivity());
        params.setParameter("waypointID", waypointId.toString());
        return params;
    }

    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        // An event that forces server sync switches to the LSG_FORCE use case; onOfflineResponse
        // checks the same flag to refuse local solving.
        if (EventPreference.getInstance().getEventResponse().forceToSyncWithServer()) {
            return ServerUrlMapper.UseCase.LSG_FORCE;
        }

        return ServerUrlMapper.UseCase.LSG;
    }

    @Override
    protected void preExecute() throws UseCaseControllerException {
        super.preExecute();
        // The listener is set after super.preExecute, so it is in place before any error response
        // arrives. The codes max_points_reached, cant_play_again and combat_spot_already_solved
        // close the screen, while event_is_inactive only marks the cached event inactive.
        getErrorHandler().setOnAfterErrorListener(new AbstractResponseHandler.IOnAfterErrorListener() {
            @Override
            public void onAfterError(ErrorResponse errorResponse) {
                if(errorResponse.getErrors().containsValue("max_points_reached")) {
                    finishCurrentActivity();
                }
                else if(errorResponse.getErrors().containsValue("event_is_inactive")) {
                    if(EventPreference.getInstance().getEventResponse() != null) {
                        EventPreference.getInstance().getEventResponse().setActive(false);
                    }
                }
                else if(errorResponse.getErrors().containsValue("cant_play_again")) {
                    finishCurrentActivity();
                }
                else if(errorResponse.getErrors().containsValue("combat_spot_already_solved")) {
                    finishCurrentActivity();
                }

            }
        });
    }
    @Override
    protected void displayResponseContent(SolveQuestResponse response) throws UseCaseControllerException {
		// Without a local waypoint nothing is saved and no view is updated, even though the server
		// accepted the pass.
		WaypointDB waypoint = getWaypoint(waypointId);
		if(waypoint == null)
			return;

		GameLog gameLog = GameLogPreference.getInstance().getGamelogOfWaypointOrCreateANewEntry(waypoint);
		gameLog.setStatus(response.getStatus());
		gameLog.setTriesLeft(response.getTries());
		// Points come from the local waypoint, not from the response; status, tries and message
		// come from the server.
		gameLog.setPoints(getWaypoint(waypointId).getPoints());
		gameLog.setEvent(SettingsPreference.getSelectedEvent());
		gameLog.setMessage(response.getServerMessage(getActivity()));
		gameLog.setCheckout(EventPreference.getInstance().getCurrentServerTime(getDecorView().getContext()));
		GameLogPreference.getInstance().saveGamelog(gameLog);

        // The log is saved first, then postPassWaypoint copies its status onto the waypoint, and
        // only then are the view and list refreshed, so they show the new status.
        postPassWaypoint(gameLog);
        updateView(waypointId);
        refreshWaypointList();
    }

    @Override
    protected void onOfflineResponse(OfflineClientException offlineClientException, ServerUrlMapper.UseCase useCase) {
        super.onOfflineResponse(offlineClientException, useCase);
		// With forced sync no local result is allowed, so the offline failure is passed on as an
		// ordinary exception response and the view is left as it was.
		if ( EventPreference.getInstance().getEventResponse().forceToSyncWithServer() ) {
			super.onExceptionResponse(offlineClientException, useCase);
			return;
		}
		// A true result lets the quest be solved offline; false shows the event-inactive alert
		// instead. In both cases the view is updated afterwards.
		if ( EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(getActivity()) ) {
			GameLog gameLog = OfflineUtil.solveQuest(getDecorView().getContext(), getWaypoint(waypointId));
			GameLogPreference.getInstance().saveGamelog(gameLog);
            postPassWaypoint(gameLog);
		} else {
			Util.showAlertOkay(getActivity(), getActivity().getString(R.string.error_code_event_is_inactive), "");
		}
		updateView(waypointId);
	}

    @Override
    protected void onErrorResponse(ErrorResponse errorResponse) throws UseCaseControllerException {
        // Refreshes the waypoint list even on failure, before the base class handles the error.
        refreshWaypointList();
        super.onErrorResponse(errorResponse);
    }

    @Override
    protected SolveQuestResponseFactory getResponseFactory() {
        return new SolveQuestResponseFactory();
    }

    /**
     * Turns off the message alert for later passes made with this controller; the status update
     * and sound still happen.
     */
    void setShowWaypointDetailsView() {
        this.showWaypointDetailsView = false;
    }

    private void postPassWaypoint(GameLog gameLog) {
        WaypointDB waypoint = getWaypoint(waypointId);
        // A null log, or a waypoint that is no longer found, skips the status update, the sound
        // and the alert.
        if ( gameLog == null || waypoint == null ) {
            return;
        }
        waypoint.setStatus(gameLog.getStatus());
        TGWaypointList.updateWaypointList(waypoint);
        SoundUtil.createAndStartQuestSolvedSound(getActivity());
        // A null or empty message shows no alert.
        if  ( showWaypointDetailsView && gameLog.getMessage() != null && !gameLog.getMessage().isEmpty() ) {
            Util.showAlertOkayWithoutTitle(getActivity(), gameLog.getMessage());
        }
    }
}
