/*
 * Sends a player's answers for one waypoint to the server and turns the result into a saved game
 * log entry. The same entry updates the waypoint's status and decides which feedback the user
 * sees. getParams packs the waypoint id with the solutions given to setSolutions, and getUseCase
 * picks the forced-sync request when the event demands it. A server reply is handled by
 * displayResponseContent; when the client is offline, onOfflineResponse evaluates the answer
 * locally through OfflineUtil instead. Both paths run checkIfTimeIsUp, then postSolveQuest, then
 * save the log, so a time-out is applied before the status picks the dialogs and sounds.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * This Class is responsible for sending the solved quest to the server
 */
public class AbstractDialogWaypointSolveUseCaseController extends AbstractServerRequestUseCaseController<SolveQuestResponse, SolveQuestResponseFactory> {

    private static final String LOG_TAG = AbstractDialogWaypointSolveUseCaseController.class.getName();
    /**
     * Id of the waypoint being solved; each step looks the WaypointDB up again through getWaypoint
     * instead of keeping it.
     */
    private Integer waypointId;
    /**
     * Answers to submit; set them with setSolutions before the request, since getParams sends them
     * and the offline path copies them into a new ArrayList.
     */
    protected LinkedList<String> solutions;
    /**
     * Set only by setTimeIsUp and never reset here; once true, checkIfTimeIsUp fails a
     * still-active text or QR quest.
     */
    private boolean timeIsUp = false;

    AbstractDialogWaypointSolveUseCaseController(Activity activity, Integer waypointId) {
        super(activity);
        this.waypointId = waypointId;
    }

    @Override
    protected IParamsHolder<Activity> getParams() {
        return new SolveRequestParamsHolder(getActivity(), waypointId, solutions);
    }

    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        // The forced-sync variant of the solve request is used whenever the event requires server
        // synchronisation.
        if (EventPreference.getInstance().getEventResponse().forceToSyncWithServer()) {
            return ServerUrlMapper.UseCase.LSG_FORCE;
        }
        return ServerUrlMapper.UseCase.LSG;
    }

    /**
     * adds an listener to the ErrorHandler
     *
     * @throws UseCaseControllerException
     */
    @Override
    protected void preExecute() throws UseCaseControllerException {
        super.preExecute();
        // Errors are matched by value in the response's error map, and the first matching check
        // wins if several are present.
        getErrorHandler().setOnAfterErrorListener(new AbstractResponseHandler.IOnAfterErrorListener() {
            @Override
            public void onAfterError(ErrorResponse response) {
                // Leave the current activity if the quest can't be played again,
                // mark the event inactive if the server says so
                if (response.getErrors().containsValue("max_points_reached")) {
                    finishCurrentActivity();
                } else if (response.getErrors().containsValue("event_is_inactive")) {
                    // The event response is checked for null before it is marked inactive.
                    if (EventPreference.getInstance().getEventResponse() != null) {
                        EventPreference.getInstance().getEventResponse().setActive(false);
                    }
                } else if (response.getErrors().containsValue("cant_play_again")) {
                    finishCurrentActivity();
                } else if (response.getErrors().containsValue("combat_spot_already_solved")) {
                    finishCurrentActivity();
                }
            }
        });
    }

    /**
     * displays the response message and calls the after answer dialog
     *
     * @param response
     * @throws UseCaseControllerException
     */
    @Override
    protected void displayResponseContent(SolveQuestResponse response) throws UseCaseControllerException {
        if (response != null) {
            WaypointDB waypoint = getWaypoint(waypointId);
            if (waypoint == null)
                return;

            ArrayList<String> answerStrings = null;
            // TextUtils.split treats its separator as a regular expression, so "a\n\rb" yields
            // ["a", "b"]; postSolveQuest joins solutions with the same "\n\r".
            String[] answerStringsT = TextUtils.split(response.getCorrectAnswer(), "\n\r");
            if (answerStringsT != null) {
                answerStrings = new ArrayList<String>(Arrays.asList(answerStringsT));
            }

            // Reuses the waypoint's existing log entry or creates one. The fields below overwrite
            // it from the response, except that points come from the local waypoint.
            GameLog gamelog = GameLogPreference.getInstance().getGamelogOfWaypointOrCreateANewEntry(waypoint);
            gamelog.setStatus(response.getStatus());
            gamelog.setTriesLeft(response.getTries());
            gamelog.setPoints(waypoint.getPoints());
            gamelog.setAnswers(answerStrings);
            gamelog.setEvent(SettingsPreference.getSelectedEvent());
            gamelog.setMessage(response.getServerMessage(getActivity()));
            // The checkout time is the event's current server time, not the device clock.
            gamelog.setCheckout(EventPreference.getInstance().getCurrentServerTime(getDecorView().getContext()));

            // Work on the gamelog
            checkIfTimeIsUp(gamelog);
            // Runs after checkIfTimeIsUp so that a forced failure is what the feedback shows.
            postSolveQuest(gamelog);

            // Save the gamelog
            GameLogPreference.getInstance().saveGamelog(gamelog);

            // Tell the listview adapter that its view needs an update
            updateView(waypointId);
            // The view and waypoint list are refreshed only after the log has been saved, so they
            // read the new status.
            refreshWaypointList();
        }
    }

    @Override
    protected SolveQuestResponseFactory getResponseFactory() {
        return new SolveQuestResponseFactory();
    }

    @Override
    protected void onErrorResponse(ErrorResponse error) throws UseCaseControllerException {
        // The waypoint list is refreshed before the base class handles the error.
        refreshWaypointList();
        super.onErrorResponse(error);
    }

    @Override
    protected void onOfflineResponse(OfflineClientException exception, ServerUrlMapper.UseCase useCase) {
        // The base offline handling runs first; with forced sync the offline case is then reported
        // as a general exception, and no local evaluation happens.
        super.onOfflineResponse(exception, useCase);
        if (EventPreference.getInstance().getEventResponse().forceToSyncWithServer()) {
            super.onExceptionResponse(exception, useCase);
            return;
        }
        // The answer is evaluated locally only when this call reports the event as active by time.
        // The submitted solutions are stored on the waypoint's log before OfflineUtil.solveQuest
        // builds the new entry.
        if (EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(getActivity())) {
            GameLogPreference.getInstance().updateGamelogAnswerStringById(getWaypoint(waypointId), new ArrayList<String>(solutions));
            GameLog gamelogNew = OfflineUtil.solveQuest(getDecorView().getContext(), getWaypoint(waypointId));

            // Work on the gamelog
            checkIfTimeIsUp(gamelogNew);
            postSolveQuest(gamelogNew);

            // Save the gamelog
            GameLogPreference.getInstance().saveGamelog(gamelogNew);
        } else {
            Util.showAlertOkay(getActivity(), getActivity().getString(R.string.error_code_event_is_inactive), "");
        }
        // The view for the waypoint is updated whether or not the event was active.
        updateView(waypointId);
    }

    /**
     * Gives the possibility to set manually solutions to this controller.
     *
     * @param solutions
     */
    public void setSolutions(LinkedList<String> solutions) {
        this.solutions = solutions;
    }

    public void setTimeIsUp() {
        timeIsUp = true;
    }

    private void checkIfTimeIsUp(GameLog gamelogNew) {
        WaypointDB waypoint = getWaypoint(waypointId);
        // Does nothing unless time-up was flagged and both the log and the waypoint exist.
        if (gamelogNew == null || timeIsUp == false || waypoint == null)
            return;

        QuestType questType = getWaypoint(waypointId).getQuest().getLsgType();
        // Only text and QR quests are forced to fail; other quest types keep their status.
        if ((!questType.equals(QuestType.text) && !questType.equals(QuestType.qr)))
            return;

        // Example: a log that is aktiv with 2 tries left becomes 0 tries and versemmelt. An entry
        // already in another status is left as is.
        if (gamelogNew.getStatus().equals(WaypointStatus.aktiv) && gamelogNew.getTriesLeft() > 0) {
            gamelogNew.setTriesLeft(0);
            gamelogNew.setStatus(WaypointStatus.versemmelt);
        }
    }

    private void postSolveQuest(GameLog gamelogNew) {
        WaypointDB waypoint = getWaypoint(waypointId);

        if (gamelogNew == null || waypoint == null)
            return;

        QuestDB quest = waypoint.getQuest();
        if (quest == null)
            return;

        // The waypoint list is updated only when the log carries a non-null, non-zero waypoint id.
        Integer waypoint_id = gamelogNew.getWaypointId();
        WaypointStatus waypointStatus = gamelogNew.getStatus();
        Integer tries = gamelogNew.getTriesLeft();

        // The local waypoint takes the log's status, which the branches below then read.
        waypoint.setStatus(waypointStatus);
        if (waypoint_id != null && !waypoint_id.equals(0)) {
            TGWaypointList.updateWaypointList(waypoint);
        }
        // A non-empty message from the log is shown on its own and replaces every status-based
        // dialog and sound below.
        if (gamelogNew.getMessage() != null && !gamelogNew.getMessage().equals("")) {
            Util.showAlertOkayWithoutTitle(getActivity(), gamelogNew.getMessage());
        } else {
            if (!waypoint.getStatus().equals(WaypointStatus.geloest)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.solve_wrong_solution));
                StringBuilder sb = new StringBuilder();

                boolean displayDialog = false;
                // With tries left, more than 3 shows a fixed "many" text; 2 shows the plural
                // string formatted with 2.
                if (tries > 0) {
                    if (tries > 3) {
                        sb.append(getActivity().getString(R.string.tries_left_many));
                    } else {
                        sb.append(getActivity().getResources().getQuantityString(R.plurals.tries_left, tries, tries));
                    }

                    SoundUtil.createAndStartQuestTryAgainSound(getActivity());
                    displayDialog = true;
                } else if (!quest.getLsgType().equals(QuestType.foto) && !quest.getLsgType().equals(QuestType.video)) {
                    // show the solution for non media quests
                    String correctAnswer = TextUtils.join("\n\r", quest.getSolutionsCorrect());
                    // With no tries left on a non-media quest, the correct solutions are shown,
                    // joined with "\n\r".
                    sb.append(getActivity().getString(R.string.correct_was));
                    sb.append("\n\n\r");
                    sb.append(correctAnswer);
                    SoundUtil.createAndStartQuestFinalFail(getActivity());
                } else {
                    // don't show the solution for media quests
                    sb.append(getActivity().getString(R.string.correct_was_media));
                    SoundUtil.createAndStartQuestFinalFail(getActivity());
                }

                // The quest's wrong-answer text replaces the dialog only when no tries are left;
                // with tries left, the try-again dialog is always shown.
                if (!displayDialog && hasWrongAfterAnswer(waypoint)) {
                    showAfterAnswerText(quest.getAfterAnswerWrong(), quest.getName());
                } else {
                    // An empty or whitespace-only message shows no dialog.
                    if (sb.toString().trim().length() < 1)
                        return;
                    builder.setMessage(sb.toString());
                    builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // just close dialog
                            dialog.cancel();
                        }
                    });
                    Util.showDialogSafe(builder.create());
                }
            } else {
                SoundUtil.createAndStartQuestSolvedSound(getActivity());
                // The solved sound always plays, but a negative tries value, e.g. -1, skips every
                // success dialog.
                if (tries > -1) {
                    if (hasRightAfterAnswer(waypoint))
                    {// Show specific after answer text in pop-up
                        // A quest-specific right-answer text takes precedence over the generic
                        // voting or solution dialog.
                        showAfterAnswerText(quest.getAfterAnswerRight(), quest.getName());
                    } else if (quest.getLsgType() != null && quest.getLsgType().equals(QuestType.voting)) {
                        showCorrectAnswerDialog(R.string.solve_correct_voting);
                    } else {
                        showCorrectAnswerDialog(R.string.solve_correct_solution);
                    }
                }
            }
        }
    }
}
