/*
 * Abstract base for uploading a photo or video file as the solution of a waypoint. preExecute
 * sends the file name as the solution word through its own JsonClient to the LSG or LSG_FORCE use
 * case, and the SolveQuestResponse is written into the waypoint's game log. The activity-first
 * base class opens the confirm activity, which gets the file through setActivityExtras, and
 * uploads the file with the FileUploadClient from createJconClient and the fields from getParams.
 * When offline, the quest can be solved locally through OfflineUtil. Both paths end in
 * postSolveMediaFile. Subclasses supply the activity class, the use case and the success message
 * resource.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.NestedActivity;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.activities.ConfirmPhotoSolutionUpload;
import com.caltelin.tabgame.client.FileUploadClient;
import com.caltelin.tabgame.client.IJsonClient;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EmptySuccessResponse;
import com.caltelin.tabgame.response.EmptySuccessResponseFactory;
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

import java.io.File;
import java.io.Serializable;
import java.util.Collections;

/**
 *
 * Generic controller for media (pictures and videos) uploads
 * <p/>
 * Childs have:
 * <p/>
 * - the media-file that needs to be uploaded - need to invoke the corresponding confirm-activity
 *
 */
public abstract class SolveMediaController extends
        AbstractActivityFirstUseCaseController<EmptySuccessResponse, EmptySuccessResponseFactory, NestedActivity<Serializable>,
                ConfirmPhotoSolutionUpload, Serializable> {

    private static final String LOG_TAG = SolveMediaController.class.getName();

    /**
     * The uploaded file, whose name is also the solution word; it must be non-null, because
     * getParams, createJconClient and sendSolutionToServer all dereference it.
     */
    private File file;
    /**
     * Exposed through getTimestamp only; the request's timestamp field uses the current server
     * time instead.
     */
    private long timestamp;

    private Integer waypointId;

    /**
     * Intent extra keys read by the confirm activity.
     */
    private static final String PARAM_FILE = "filepath";
    private static final String CONFIRM = "confirm";

    SolveMediaController(Activity activity, Integer waypointId, File file, long timestamp) {
        super(activity);
        this.waypointId = waypointId;
        this.file = file;
        this.timestamp = timestamp;
    }

    public File getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    protected IJsonClient<EmptySuccessResponse, EmptySuccessResponseFactory> createJconClient(
            EmptySuccessResponseFactory factory) {
        FileUploadClient<EmptySuccessResponse, EmptySuccessResponseFactory> client = new FileUploadClient<EmptySuccessResponse,
                EmptySuccessResponseFactory>(factory);
        // The file is attached under the multipart field name "file".
        client.addFile("file", file);
        return client;
    }

    @Override
    protected IParamsHolder<Activity> getParams() {
        IParamsHolder<Activity> params = new ParamsHolder<Activity>(getActivity());

        params.setParameter("filename", file.getName());
        params.setParameter("waypointID", waypointId.toString());
        params.setParameter("timestamp", EventPreference.getInstance().getCurrentServerTimeAsString(
                getActivity()));
        params.setParameter("isSolutionImage", "1");
        // Whole kilobytes with the remainder cut off: 2500 bytes gives 2500/1024 = 2, so "2 KB",
        // and any file under 1024 bytes reports "0 KB".
        params.setParameter("fileSize", String.valueOf(file.length() / 1024) + " KB");

        // Position fields are added only when a location is known; otherwise lat, lng and alt are
        // left out.
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            params.setParameter("lat", String.valueOf(currentLocation.getLatitude()));
            params.setParameter("lng", String.valueOf(currentLocation.getLongitude()));
            params.setParameter("alt", String.valueOf(currentLocation.getAltitude()));
        }
        return params;
    }

    @Override
    protected void displayResponseContent(EmptySuccessResponse response) throws UseCaseControllerException {
        // we use the quest-info-dialogs with the message of the server
    }

    @Override
    protected void setActivityExtras(Intent intent) {
        // pass the media file
        intent.putExtra(PARAM_FILE, file);
        intent.putExtra(CONFIRM, false);
    }

    @Override
    protected void onOfflineResponse(OfflineClientException ex, ServerUrlMapper.UseCase useCase) {
        super.onOfflineResponse(ex, useCase);
        // There are three outcomes. If the event demands server sync, the offline failure goes
        // through the superclass exception handling and returns before updateView. If
        // setEventActivOrInactiveIfTimeHasCome returns true, the quest is solved locally, its game
        // log is saved and then shown by postSolveMediaFile. Otherwise an event-inactive alert
        // appears.
        if (EventPreference.getInstance().getEventResponse().forceToSyncWithServer()) {
            // This super call reaches the superclass implementation directly, so
            // onExceptionResponse overrides in SolvePhotoController or SolveVideoController do not
            // run on this path.
            super.onExceptionResponse(ex, useCase);
            return;
        } else if (EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(getActivity())) {
            GameLog gl = OfflineUtil.solveQuest(getDecorView().getContext(), getWaypoint(waypointId));
            GameLogPreference.getInstance().saveGamelog(gl);
            postSolveMediaFile(gl);
        } else {
            Util.showAlertOkay(
                    getActivity(),
                    getActivity().getResources().getString(R.string.error_code_event_is_inactive),
                    ""
            );

        }
        // The waypoint view is refreshed in both branches that do not return.
        updateView(waypointId);
    }

    @Override
    protected void onExceptionResponse(DorvarioException ex, ServerUrlMapper.UseCase useCase) {
        super.onExceptionResponse(ex, useCase);
        Log.e(LOG_TAG, "onException");
    }

    @Override
    protected void preExecute() throws UseCaseControllerException {
        super.preExecute();

        // send the solution to the server
        sendSolutionToServer(new AbstractResponseHandler<SolveQuestResponse>(getActivity()) {

            @Override
            public void onSuccess(SolveQuestResponse response) throws ResponseHandlerException {
                displaySolveResponseContent(response);
                // Runs after the game log has been updated, so the list reflects the new status.
                refreshWaypointList();
            }

            @Override
            public void onError(ErrorResponse response) throws ResponseHandlerException {
                // The list is refreshed before the standard error handling, and again in
                // onAfterError, where the current activity is also finished.
                refreshWaypointList();
                super.onError(response); // standard error-handling
            }

            @Override
            public void onAfterError(ErrorResponse response) {
                super.onAfterError(response);
                finishCurrentActivity(); // also finish the current activity
            }
        });
    }

    @Override
    protected EmptySuccessResponseFactory getResponseFactory() {
        return new EmptySuccessResponseFactory();
    }

    private void sendSolutionToServer(AbstractResponseHandler<SolveQuestResponse> handler) {

        // Connect and request server
        JsonClient<SolveQuestResponse, SolveQuestResponseFactory> client = new JsonClient<SolveQuestResponse,
                SolveQuestResponseFactory>(new SolveQuestResponseFactory(), false);

        // The file name is sent as the single solution, so SolveRequestParamsHolder sets
        // lsgwortCount "1" and lsgwort to that name.
        client.clearAndSetParameters(new SolveRequestParamsHolder(getActivity(), waypointId, Collections
                .singletonList(getFile().getName())));

        // With forced server sync the request goes to LSG_FORCE, otherwise to LSG.
        if (EventPreference.getInstance().getEventResponse().forceToSyncWithServer()) {
            client.sendAsync(ServerUrlMapper.UseCase.LSG_FORCE, handler);
        } else {
            client.sendAsync(ServerUrlMapper.UseCase.LSG, handler);
        }
    }

    private void displaySolveResponseContent(SolveQuestResponse response) {
        // Fetch updated waypoint
        WaypointDB waypoint = getWaypoint(waypointId);

        // if something unexpected happens do nothing, otherwise nullpointer exception
        if (waypoint == null) {
            // Without a local waypoint, no game log is written and nothing is shown.
            return;
        }

        // Update all gamelog
        GameLog gamelog = GameLogPreference.getInstance().getGamelogOfWaypointOrCreateANewEntry(waypoint);
        // The existing or new game log entry takes status, tries and message from the response,
        // points from the waypoint, and the checkout time from the current server time.
        gamelog.setStatus(response.getStatus());
        gamelog.setTriesLeft(response.getTries());
        gamelog.setPoints(waypoint.getPoints());
        gamelog.setEvent(SettingsPreference.getSelectedEvent());
        gamelog.setMessage(response.getServerMessage(getActivity()));
        gamelog.setCheckout(EventPreference.getInstance().getCurrentServerTime(getDecorView().getContext()));

        // Saved before postSolveMediaFile reads the same entry to update the waypoint and choose
        // the feedback.
        GameLogPreference.getInstance().saveGamelog(gamelog);

        postSolveMediaFile(gamelog);
        updateView(waypointId);
    }

    private void postSolveMediaFile(GameLog gamelog) {
        WaypointDB waypoint = getWaypoint(waypointId);

        // If either the game log or the waypoint is missing, no status change and no feedback
        // happen.
        if (gamelog == null || waypoint == null) {
            return;
        }

        // The status is copied first, because the checks below read it back from the waypoint.
        waypoint.setStatus(gamelog.getStatus());
        // Only a game log with a non-null, nonzero waypoint id pushes the update into
        // TGWaypointList.
        if (gamelog.getWaypointId() != null && gamelog.getWaypointId() != 0) {
            // Update status of waypoint
            TGWaypointList.updateWaypointList(waypoint);
        }

        // A non-empty server message takes precedence: it is shown instead of the success dialog,
        // and no sound is played.
        if (gamelog.getMessage() != null && !gamelog.getMessage().isEmpty()) {
            // display the server message
            Util.showAlertOkayWithoutTitle(getActivity(), gamelog.getMessage());
        } else {
            // With no message and a status other than geloest, only a warning is logged and the
            // user sees nothing.
            if (!waypoint.getStatus().equals(WaypointStatus.geloest)) {
                // we may not display this error message to the user. Just internal logik
                Log.w(LOG_TAG, "how can a photo-solution be wrong");
            } else {

                // A solved waypoint shows its right after-answer text when one exists, otherwise
                // the subclass's feedback string; the solved sound plays in both cases.
                if (hasRightAfterAnswer(waypoint)) {
                    // Dialog shows the after answer
                    showAfterAnswerText(waypoint.getQuest().getAfterAnswerRight(), waypoint.getQuest().getName());
                } else {
                    showCorrectAnswerDialog(this.getUiFeedbackResourceId());
                }

                SoundUtil.createAndStartQuestSolvedSound(getActivity());
            }

        }
    }

    /**
     * @return the resourceId to display it after a successfull upload to the user.
     */
    abstract int getUiFeedbackResourceId();
}
