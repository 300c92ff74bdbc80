/*
 * Reacts to the server's answers to queued requests. When an UPDATE_EVENT result arrives for the
 * selected event, it stores the new event data and either clears event-based data after a change
 * of the reset timestamp or reloads waypoints when the last combat-spot time changed, then
 * refreshes the current screen. It also shows the alert for the no_access_for_photographers error.
 * JsonClientQueue calls these methods directly from its queue thread, so UI work is passed to the
 * current BaseActivity through runOnUiThread.
 */
package com.caltelin.tabgame.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.caltelin.tabgame.BaseActivity;
import com.caltelin.tabgame.Player;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.model.JsonClientQueueModel;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;

import org.json.JSONObject;

public class JsonQueueHandler extends Handler {

    private final static String LOG_TAG = JsonQueueHandler.class.getCanonicalName();

    private Context context;

    public JsonQueueHandler(Context context) {
        // The first JsonClientQueue.getInstance() may run on a worker thread without a Looper.
        super(android.os.Looper.getMainLooper());
        // Kept for the preference calls made while processing event updates.
        this.context = context;
    }

    /**
     * An overload of the Handler method, not reached through the message queue. A null result, as
     * with a skipped file upload or a request whose response was empty, is ignored, and only
     * UPDATE_EVENT results are acted on.
     */
    public void handleMessage(JsonClientQueueModel requestModel, JSONObject result) {
        if (requestModel == null || result == null)
            return;

        if (requestModel.getUseCase().equals(ServerUrlMapper.UseCase.UPDATE_EVENT)) {
            caseUpdateEvent(result);
        }
    }

    /**
     * Does nothing unless the current activity is a BaseActivity; when the user confirms the
     * alert, the next waypoint list load is marked for refresh.
     */
    public void userIsPhotographer() {
        if (ActivityUtil.getCurrentActivity() instanceof BaseActivity) {
            final BaseActivity activity = (BaseActivity) ActivityUtil.getCurrentActivity();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Util.showAlertOkay(activity,
                            activity.getString(R.string.error_code_no_access_for_photographers),
                            "",
                            new MyEvent() {

                                @Override
                                public void call() {
                                    TGWaypointList.updateNextTime(true);
                                }
                            },
                            false);
                }

            });

        }
    }

    /**
     * Any failure along the way is logged and the update is dropped: a parse error leaves
     * eventResponse null, and later exceptions are caught at the end.
     */
    private void caseUpdateEvent(JSONObject result) {
        BaseActivity currentActivity = null;

        com.caltelin.tabgame.response.EventResponse eventResponse = null;
        try {
            eventResponse = new com.caltelin.tabgame.response.EventResponse(result, false);
        } catch (ResponseException e) {
            Log.e(LOG_TAG, "Could not parse json to EventResponse.", e);
        }

        if (eventResponse != null) {
            // Stays 0 when the id cannot be parsed, so the response is applied only if the
            // selected event compares equal to 0.
            Integer eventID = 0;
            try {
                eventID = Integer.parseInt(eventResponse.getId_event());
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Could not read event id", e);
            }

            try {
                Integer currentEventID = SettingsPreference.getSelectedEvent();

                // Updates for events other than the selected one are ignored entirely, including
                // the save below.
                if (currentEventID.equals(eventID)) {
                    if (ActivityUtil.getCurrentActivity() instanceof BaseActivity) {
                        currentActivity = (BaseActivity) ActivityUtil.getCurrentActivity();
                    }

                    EventResponse storedEventResponse = EventPreference.getInstance()
                            .getEventResponse();

                    // Without a stored response there is nothing to compare, so the new one is
                    // just saved.
                    if (storedEventResponse != null) {
                        // A differing reset timestamp leads to the event-reset path, which returns
                        // early and so skips the common save and screen refresh below.
                        if (storedEventResponse.getLastEventResetTimestamp() != eventResponse
                                .getLastEventResetTimestamp()) {
                            Log.e(LOG_TAG, "Event has been reset!");

                            // Clears event-based data and then restores the selected event id and
                            // the new response, so the app stays on the same event with fresh
                            // state.
                            SettingsPreference.clearEventBasedData(context);

                            String eventId = eventResponse.getId_event();
                            SettingsPreference.storeSelectedEventID(Integer.parseInt(eventId));
                            EventPreference.getInstance().saveEventResponse(eventResponse, context);
                            // Setting the event-update time to 0 and marking the waypoint list for
                            // refresh force both to reload on their next use.
                            EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(
                                    context, 0);
                            TGWaypointList.updateNextTime(true);

                            resetEvent(currentActivity);
                            return;
                        } else if (!storedEventResponse.getLastCSTime().equalsIgnoreCase(
                                eventResponse.getLastCSTime())) {
                            // a new combat spot has been solved
                            Log.e(LOG_TAG, "A new combat Spot has been solved");

                            final BaseActivity finalActivity = currentActivity;
                            // A changed last combat-spot time reloads waypoints; the activity is
                            // notified only after the list arrives, and a load error is ignored.
                            TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadNextPage,
                                    new IWaypointResponseCallback() {

                                        @Override
                                        public void onWaypointListRetrieved(TGWaypointList list) {

                                            if (finalActivity != null) {
                                                finalActivity.combatSpotHasBeenSolvedBySomeone();
                                            }
                                        }

                                        @Override
                                        public void errorRetrievingWaypointList(ErrorResponse errors) {
                                        }
                                    }, currentActivity, false);
                        }
                    }

                    // Saved for every update of the selected event, so the next comparison uses
                    // this response.
                    EventPreference.getInstance().saveEventResponse(eventResponse, context);

                    if (currentActivity != null) {
                        final BaseActivity finalCurrentActivity = currentActivity;
                        // This method runs on the queue thread, so the dialog and timer updates
                        // are posted to the UI thread.
                        currentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                finalCurrentActivity.showTestDialog(false);
                                finalCurrentActivity.checkEventTimer();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Some strange exception occurred!", e);
            }
        }
    }

    /**
     * Does nothing without a BaseActivity. FLAG_ACTIVITY_CLEAR_TOP finishes activities above an
     * existing Player instance in the task, so the user lands back on Player.
     */
    private void resetEvent(BaseActivity currentActivity) {
        if (currentActivity != null) {
            currentActivity.clearChatMessages(true);

            Intent playerActivity = new Intent(currentActivity, Player.class);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(playerActivity);
        }
    }
}
