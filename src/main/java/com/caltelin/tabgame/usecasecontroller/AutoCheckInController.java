/*
 * Performs an automatic check-in at one waypoint, looking it up either among the hidden waypoints
 * or in the normal list, as chosen by the constructor flag. A static list of waypoints already
 * sent guards against sending twice: isCheckinAllowed adds the waypoint and returns true only on
 * the first call, and onError removes it again after an error response or an exception so a later
 * retry can pass. A success or an offline result leaves the waypoint in that list and runs
 * postAutoCheckin, which vibrates, shows the waypoint text and can reload the waypoint list
 * through an optional callback.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.SolveQuestResponse;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;

import java.util.ArrayList;

/**
 * Controller for the automatically Checkin of waypoints.
 */
public class AutoCheckInController extends WaypointPassController {

    private static final String LOG_TAG = AutoCheckInController.class.getName();
    private final Integer waypointId;
    private boolean isHidden = false;
    private IWaypointResponseCallback waypointListClb = null;
    /**
     * Static, so the guard is shared by every controller instance. Membership uses the list's
     * contains, so it depends on how WaypointDB compares. If the waypoint is not found, null is
     * stored.
     */
    private static ArrayList<WaypointDB> lastSentWaypoints = new ArrayList<WaypointDB>();

    public AutoCheckInController(Activity activity, Integer waypointId, boolean hidden) {
        super(activity, waypointId);
        this.isHidden = hidden;
        this.waypointId = waypointId;
    }

    @Override
    protected void onOfflineResponse(OfflineClientException exc, ServerUrlMapper.UseCase useCase) {
        // Offline is treated like success, so the waypoint stays marked as sent and the
        // post-checkin feedback still runs.
        setShowWaypointDetailsView();
        super.onOfflineResponse(exc, useCase);
        postAutoCheckin();
    }

    @Override
    protected void displayResponseContent(SolveQuestResponse response) throws UseCaseControllerException {
        setShowWaypointDetailsView();
        super.displayResponseContent(response);
        postAutoCheckin();
    }

    @Override
    protected void onErrorResponse(ErrorResponse errorResponse) throws UseCaseControllerException {
        // The inherited error handling runs first. The waypoint is then released so a later
        // check-in can be sent again.
        super.onErrorResponse(errorResponse);
        onError();
    }

    /**
     * Gibt den Waypoint nach einer Exception für einen erneuten Checkin frei.
     *
     * @param exc {@link com.dorvario.esptotcore.exceptions.DorvarioException} zum Ermitteln des Grunds
     */
    @Override
    protected void onExceptionResponse(DorvarioException exc, ServerUrlMapper.UseCase useCase) {
        super.onExceptionResponse(exc, useCase);
        onError();
    }

    public void setWaypointListClb(IWaypointResponseCallback waypointListClb) {
        this.waypointListClb = waypointListClb;
    }

    /**
     * Checks and marks in one step. For example, the first call for a waypoint adds it and returns
     * true, and a second call returns false until onError removes it.
     */
    public boolean isCheckinAllowed() {
        if (!lastSentWaypoints.contains(this.getWaypoint(this.waypointId))) {
            lastSentWaypoints.add(this.getWaypoint(this.waypointId));
            return true;
        }
        return false;
    }

    protected void onError() {
        lastSentWaypoints.remove(this.getWaypoint(this.waypointId));
    }

    protected void postAutoCheckin() {
        WaypointDB waypoint = this.getWaypoint(this.waypointId);
        if (waypoint == null) {
            return;
        }

        Log.i(LOG_TAG, "Passed waypoint with id: " + this.waypointId + " text: " + waypoint.getText());

        Util.singleVibration(getActivity(), Constants.VIBRATION_AUTO_CHECKIN);

        // Text is shown when at least one of text and title is non-empty, so a waypoint with both
        // empty gets only the vibration.
        if (!waypoint.getText().equals("") || !waypoint.getTitle().equals("")) {
            WebViewUtil.showAfterAnswerText(waypoint.getText(), waypoint.getTitle());
        }

        // The list is reloaded only when a callback was set, and LoadListIfEmpty is passed as the
        // loading behaviour.
        if (this.waypointListClb != null) {
            TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, this.waypointListClb, this.getActivity());
        }
    }


    /**
     * Unlike the base lookup, there is no fallback: the hidden flag picks exactly one list, and
     * the result is null if the id is not in it. Inherited code that calls getWaypoint gets this
     * lookup too.
     */
    @Override
    protected WaypointDB getWaypoint(int waypointId) {
       if (this.isHidden) {
           return TGWaypointList.getInstance().getHiddenWaypointById(waypointId);
       }
        return TGWaypointList.getInstance().getById(waypointId);
    }
}
