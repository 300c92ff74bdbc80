/*
 * Highscore screen that requests the ranking through one shared JsonClient, on create and on every
 * reload tap, and handles the answer in an anonymous response handler. A disabled highscore shows
 * a dialog and closes the screen. An enabled one fills the list and records each entry's team id
 * in teamId, in the same order as the adapter. Tapping an entry opens a general or a single-team
 * statistics screen for that team, but only when logged in and online. An offline failure of a
 * feature that cannot work offline ends with the screen closing.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.listadapter.HighscoreItemAdapter;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.HighscoreResponse;
import com.caltelin.tabgame.response.HighscoreResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Highscore
 */
public class Highscore extends DefaultBackgroundActivity implements
        View.OnClickListener {

    /**
     * Log tag
     */
    private static final String LOG_TAG = Highscore.class.getName();

    /**
     * Reload
     */
    private View reload_button;

    /**
     * jsonclient
     */
    private final JsonClient<HighscoreResponse, HighscoreResponseFactory> client = new JsonClient<HighscoreResponse, HighscoreResponseFactory>(
            new HighscoreResponseFactory());

    /**
     * Header showing the points name
     */
    private TextView headerPoints;

    /**
     * Team ids of the list entries
     */
    private ArrayList<Integer> teamId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.highscore);

        this.reload_button = findViewById(R.id.header_reload);

        this.headerPoints = (TextView) findViewById(R.id.highscore_header_points);

        // The request starts in onCreate, before onResume sets the header and the listener, and
        // its answer is handled asynchronously.
        loadHighScore();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The points name is read on each resume, so it follows the currently stored event.
        headerPoints.setText(EventPreference.getInstance().getPointsName(this));

        // The null check covers a header without a reload button.
        if (reload_button != null) {
            reload_button.setVisibility(View.VISIBLE);
            reload_button.setOnClickListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (reload_button != null)
            reload_button.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        Util.singleButtonVibration(this);

        if (v.getId() == R.id.header_reload) {
            loadHighScore();
        }
    }

    @Override
    protected String getActivityTitle() {
        // The title is the stored event's custom highscore name, not a fixed string resource.
        return EventPreference.getInstance().getCustomHighScore(this,
                EventPreference.getInstance().getEventResponse());
    }

    /**
     * Loads the highscore
     */
    private void loadHighScore() {
        // A new handler is created for each load; it refers to Highscore.this for its dialogs and
        // views.
        final AbstractResponseHandler<HighscoreResponse> responseHandler = new AbstractResponseHandler<HighscoreResponse>(
                this) {

            @Override
            public void onSuccess(final HighscoreResponse response)
                    throws ResponseHandlerException {

                // A disabled highscore leaves the list untouched; confirming the dialog finishes
                // the screen.
                if (!response.isEnabled()) {

                    Util.showNoHighscoreDialog(Highscore.this, new MyEvent() {
                        @Override
                        public void call() {
                            Highscore.this.finish();
                        }
                    });

                } else {

                    ListView list = (ListView) Highscore.this.findViewById(R.id.highscore_listview);
                    HighscoreItemAdapter itemAdapter = new HighscoreItemAdapter(
                            Highscore.this, R.layout.listitem_highscore,
                            response.getHighscore());

                    list.setAdapter(itemAdapter);

                    // The recycler listener only logs when a row view is recycled.
                    list.setRecyclerListener(new AbsListView.RecyclerListener() {

                        @Override
                        public void onMovedToScrapHeap(View view) {
                            Log.i(LOG_TAG, "Recycle Highscore list");
                        }

                    });

                    // teamId is rebuilt on every successful load in the same order as the adapter
                    // items, so a click position indexes both.
                    teamId = new ArrayList<Integer>();

                    // After this loop, teamId.get(i) is the id of highscore entry i.
                    for (int i = 0; i < response.getHighscore().size(); i++) {

                        teamId.add(response.getHighscore().get(i).getId());

                    }

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View v,
                                                int position, long id) {
                            // A tap on position 10 does nothing; every other position is handled
                            // below.
                            if (position != 10) {

                                Util.singleButtonVibration(v.getContext());

                                // Statistics need both login and network: when logged out the
                                // login dialog is shown, and when offline the no-statistics dialog
                                // is shown.
                                if (SettingsPreference.isLoggedIn()) {

                                    if (Util.isOnline(v.getContext())) {
                                        Intent i = null;
                                        if (response.amIinHighScore()) {
                                            if (response.getMyTeamId() == -1
                                                    || response.getMyTeamId() != teamId
                                                    .get(position)) {
                                                i = new Intent(Highscore.this,
                                                        Statistics.class);
                                            } else {
                                                i = new Intent(Highscore.this,
                                                        StatisticsSingleTeam.class);
                                            }
                                        } else {
                                            i = new Intent(Highscore.this,
                                                    StatisticsSingleTeam.class);
                                        }
                                        // The cast selects the Serializable overload of putExtra,
                                        // so the team id is stored as an Integer object under
                                        // "currTeamId".
                                        i.putExtra("currTeamId",
                                                (Serializable) teamId.get(position));
                                        Highscore.this.startActivity(i);
                                    } else {
                                        Util.showNoStatisticsDialog(
                                                Highscore.this, null);
                                    }
                                } else {
                                    Highscore.this.showLoginDialog(null);
                                }
                            }
                        }
                    });

                }
            }

            @Override
            public void onError(ErrorResponse response)
                    throws ResponseHandlerException {
                // The error is shown as the response's toString text in an untitled OK dialog.
                Util.showAlertOkayWithoutTitle(getActivity(),
                        response.toString());
            }

            @Override
            public void onOffline(final OfflineClientException exception,
                                  final ServerUrlMapper.UseCase useCase) {
                // The user sees a dialog only when both the exception and the use case are present
                // and the feature cannot be used offline; every other offline case is silent.
                if (exception != null) {
                    if (useCase != null) {
                        final boolean featureNotOfflineUsuable = useCase
                                .isFeatureOfflineUsable() == false;

                        if (featureNotOfflineUsuable) {
                            Util.showNotOnlineDialog(getActivity(),
                                    new MyEvent() {

                                        @Override
                                        public void call() {
                                            // Confirming the not-online dialog closes the screen
                                            // through requestFailed.
                                            Highscore.this.requestFailed();
                                        }
                                    });
                        }
                    }
                }
            }
        };

        final ParamsHolder paramsHolder = new ParamsHolder<>(
                this);
        // The shared client's parameters are cleared and set again before every send, so a reload
        // carries no parameters from an earlier request.
        client.clearAndSetParameters(paramsHolder);
        // sendAsync returns at once; the handler above receives the success, error or offline
        // result.
        client.sendAsync(ServerUrlMapper.UseCase.P_TEAM_SHT, responseHandler);
    }

    /**
     * Closes the screen after a failed request
     */
    private void requestFailed() {
        finish();
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        // GONE hides the branding footer and removes its space.
        return View.GONE;
    }
}
