/*
 * Reports a check-in at one waypoint to the server and records it in the local game log. The base
 * class's preExecute builds the client and the handlers; this class then adds an after-error
 * listener that opens a login screen, marks the event inactive or closes the quest screen,
 * depending on which error value the server returned. The request sends the waypoint id under the
 * use case CHECKIN_WP, or CHECKIN_WP_FORCE when the event demands server sync. Success records the
 * check-in locally and marks the waypoint. Offline does the same when sync is not forced and the
 * event counts as active; in forced-sync mode nothing is recorded. An error response first tries a
 * list refresh and then goes to the error handler.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.EasyLogin;
import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.listeners.LoginClickListener;
import com.caltelin.tabgame.model.GameLog;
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
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.util.Date;
import java.util.Map;

/**
 * Meldet den Checkin an einem Waypoint an den Server und speichert ihn im lokalen Gamelog.
 */
public class CheckInController extends AbstractServerRequestUseCaseController<CheckInResponse, CheckInResponseFactory> {
    private static final String LOG_TAG = CheckInController.class.getName();
    private final Integer waypointId;

    public CheckInController(Activity activity, int waypointId) {
        super(activity);
        this.waypointId = waypointId;
    }

    /**
     * Methode um die UseCase in Abhängigkeit der Strategie auszuwählen
     */
    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        // An event response must already be stored, since forceToSyncWithServer is called on it
        // without a null check.
        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        if (eventResponse.forceToSyncWithServer()) {
            return ServerUrlMapper.UseCase.CHECKIN_WP_FORCE;
        } else {
            return ServerUrlMapper.UseCase.CHECKIN_WP;
        }
    }

    @Override
    protected IParamsHolder<Activity> getParams() {
        IParamsHolder<Activity> paramsHolder = new ParamsHolder<Activity>(getActivity());
        // The id is sent as its decimal string, for example 42 becomes "42".
        paramsHolder.setParameter("waypointID", this.waypointId.toString());
        return paramsHolder;
    }

    @Override
    protected CheckInResponseFactory getResponseFactory() {
        // preExecute calls this once per execution to build the client.
        return new CheckInResponseFactory();
    }

    /**
     * Aktuell wird die Antwort ignoriert. Es wird keine Antwort vom Server in irgendeiner Form weiterverwendet.
     */
    @Override
    protected void displayResponseContent(CheckInResponse response) throws UseCaseControllerException {
        // The response content is only logged. Checking in locally and updating the view are the
        // same steps the offline path uses.
        Log.e(LOG_TAG, "displayResponseContent: " + response);
        checkinOffline();
        initView();
    }

    @Override
    protected boolean showProgressbarWhileLoading() {
        // Read when preExecute creates the client. The progress bar shows only in forced-sync
        // mode, and a missing event response means no progress bar.
        EventPreference eventPreference = EventPreference.getInstance();
        EventResponse eventResponse = eventPreference.getEventResponse();
        return eventResponse != null && eventResponse.forceToSyncWithServer();
    }

    @Override
    protected void onExceptionResponse(DorvarioException exc, ServerUrlMapper.UseCase useCase) {
        super.onExceptionResponse(exc, useCase);
    }

    @Override
    protected void onErrorResponse(ErrorResponse errorResponse) throws UseCaseControllerException {
        //try a refresh
        refreshWaypointList();
        // refreshWaypointList reloads only in forced-sync mode, and that reload is requested
        // before the error handler and its listener run.
        super.onErrorResponse(errorResponse);
    }


    @Override
    protected void onOfflineResponse(OfflineClientException exc, ServerUrlMapper.UseCase useCase) {
        super.onOfflineResponse(exc, useCase);
        EventPreference eventPreference = EventPreference.getInstance();
        // In forced-sync mode an offline check-in is neither recorded nor shown: the method
        // returns before initView, so the waypoint is not marked checked in. The base exception
        // hook it calls is empty unless overridden.
        if (eventPreference.getEventResponse().forceToSyncWithServer()) {
             super.onExceptionResponse(exc, useCase);
            return;
        }
        // A true result records the check-in with the local server time. A false result only shows
        // the event-inactive message.
        if (EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(this.getActivity())) {
            checkinOffline();
        } else {
            Util.showAlertOkay(this.getActivity(), this.getActivity().getResources().getString(com.caltelin.tabgame.R.string.error_code_event_is_inactive),"");
        }
        // Runs in both branches above, so the waypoint is marked checked in even when the
        // event-inactive message was shown.
        initView();
    }

    private void initView() {
        if (getWaypoint(waypointId) == null) {
            return;
        }
        // The waypoint is marked checked in locally whether or not a game log entry was written.
        getWaypoint(waypointId).setCheckedIn(true);
        if (ActivityUtil.getCurrentActivity() instanceof Quest) {
            ((Quest) ActivityUtil.getCurrentActivity()).updateView(this.waypointId, true);
        }
    }

    /**
     * Shared by the success path and the offline path. The quest check-in time is set only if none
     * is stored yet. For example, a stored 0 becomes the current server time in milliseconds,
     * while a positive earlier value is kept.
     */
    private void checkinOffline() {
        WaypointDB waypoint = this.getWaypoint(this.waypointId);
        if (waypoint == null) {
            return;
        }
        GameLog gamelog = GameLogPreference.getInstance().getGamelogOfWaypointOrCreateANewEntry(waypoint);
        // The server time is read using the decor view's context, so the activity's window must
        // exist.
        Date now = EventPreference.getInstance().getCurrentServerTime(this.getDecorView().getContext());
        gamelog.setCheckin(now);
        if(waypoint.getQuestCheckinTimeStamp() <= 0) {
            waypoint.setQuestCheckinTime(now.getTime());
        }
        GameLogPreference.getInstance().saveGamelog(gamelog);
    }

    @Override
    protected void preExecute() throws UseCaseControllerException {
        super.preExecute();
        // Must come after super.preExecute(), which creates the error handler that getErrorHandler
        // returns.
        this.getErrorHandler().setOnAfterErrorListener(new AbstractResponseHandler.IOnAfterErrorListener() {
            @Override
            public void onAfterError(ErrorResponse response) {
                if (response == null) {
                    return;
                }
                Map<String, String> errors = response.getErrors();
                // The error values are searched, not the keys, and only the first matching branch
                // runs. An easy-login user is sent to EasyLogin with the authentication-failed
                // flag set; anyone else gets the normal login screen.
                if (errors.containsValue("max_points_reached")) {
                    if (PersonSettingsPreference.getInstance().getPersonSettingsResponse(getActivity()) != null && PersonSettingsPreference.getInstance().getPersonSettingsResponse(getActivity()).isEasyLogin()) {
                        Intent intent = new Intent(getActivity(), EasyLogin.class);
                        intent.putExtra("KEY_AUTHENTICATION_FAILED", true);
                        getActivity().startActivity(intent);
                    } else {
                        LoginClickListener.showLoginScreen(getActivity(), true);
                    }
                } else if (errors.containsValue("event_is_inactive")) {
                    EventPreference eventPreference = EventPreference.getInstance();
                    EventResponse eventResponse = eventPreference.getEventResponse();
                    if (eventResponse != null) {
                        eventResponse.setActive(false);
                    }
                } else if (errors.containsValue("cant_play_again") || errors.containsValue("combat_spot_already_solved")) {
                    CheckInController.this.finishCurrentActivity();
                }
            }
        });
    }
}
