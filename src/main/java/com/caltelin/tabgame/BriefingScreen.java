/*
 * Briefing screen that shows the current event and the player's team standing. Stored event data
 * fills the name, start and end times, points from game logs and the event comment, which goes
 * into a WebView; then an async TEAM_INFO request overwrites name, rank, points and username,
 * falling back to the stored player info on an error or offline result. Tapping the team or player
 * name asks for a new team name and reloads. A long press on the title opens a dialog counting
 * queued solution trials and chat or position messages, with an option to send them again.
 */
package com.caltelin.tabgame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvario.espotowebsocket.model.SocketMessage;
import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.model.JsonClientQueueModel;
import com.caltelin.tabgame.preferences.ClientQueuePreference;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.preferences.PlayerInfoPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.preferences.WSClientQueuePreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.PlayerInfoResponse;
import com.caltelin.tabgame.response.PlayerInfoResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;
import com.caltelin.tabgame.views.fragments.PlayerYouTubeFrag;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for BriefingScreen, read from WebService and writes to a WebView
 * <p/>
 * Handle player info and briefing screen functionality.
 */
public class BriefingScreen extends DefaultBackgroundActivity implements View.OnClickListener, View.OnLongClickListener, WebViewUtil.OnWebViewListener {
    /**
     * One client serves the whole activity; each getTeamInfo call sends through it with a new
     * handler.
     */
    private final JsonClient<PlayerInfoResponse, PlayerInfoResponseFactory> client = new JsonClient<>(new PlayerInfoResponseFactory());

    private TextView name;
    private TextView teamName;
    private TextView eventStart;
    private TextView eventEnd;
    private TextView place;
    private TextView points;
    private TextView teamPoints;
    private View webView;

    /**
     * Strings returned by fillWebViewWithText, handed back to WebViewUtil when the page finishes
     * and cleared on pause.
     */
    private ArrayList<String> base64Strings;

    private static final String LOG_TAG = BriefingScreen.class.getName();
    private static final String FRAG_YOUTUBE_TAG = "nativeYoutubePLayerView";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView and only from API 16 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.briefing);

        name = (TextView) findViewById(R.id.briefing_event_name);
        eventStart = (TextView) findViewById(R.id.briefing_event_start);
        eventEnd = (TextView) findViewById(R.id.briefing_event_end);
        teamName = (TextView) findViewById(R.id.briefing_team_name);
        place = (TextView) findViewById(R.id.briefing_team_platz);
        points = (TextView) findViewById(R.id.briefing_points);
        teamPoints = (TextView) findViewById(R.id.briefing_team_punkte);
        webView = findViewById(R.id.web_view);
        // The wrapper is set up once here, while content is loaded on every resume in
        // fillViewWithEventResponse.
        WebViewUtil.setUpWebViewWrapper(webView, this);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The points label shows the name the event uses for points.
        points.setText(EventPreference.getInstance().getPointsName(this));

        findViewById(R.id.briefing_team_name).setOnClickListener(this);
        findViewById(R.id.player_name).setOnClickListener(this);
        findViewById(R.id.briefing_title).setOnLongClickListener(this);

        // Stored event data is shown first and the team request runs after, so name and team
        // points show local values until the response arrives and overwrites them.
        fillViewWithEventResponse();
        getTeamInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These mirror the listeners attached in onResume, so no click is handled while paused.
        findViewById(R.id.briefing_team_name).setOnClickListener(null);
        findViewById(R.id.player_name).setOnClickListener(null);
        findViewById(R.id.briefing_title).setOnLongClickListener(null);

        WebViewUtil.clearWebView(webView);

        if (base64Strings != null) base64Strings.clear();
    }

    @Override
    protected String getActivityTitle() {
        return EventPreference.getInstance().getCustomInfo(this, EventPreference.getInstance().getEventResponse());
    }

    @Override
    public void onClick(final View v) {
        Util.singleButtonVibration(this);

        // Both names open the same team-name prompt; when its callback runs, the event update loop
        // is started again and team info is fetched anew.
        if ((v.getId() == R.id.player_name) || (v.getId() == R.id.briefing_team_name)) {
            Util.askForTeamName(this, EventPreference.getInstance().getEventResponse(), new MyEvent() {
                @Override
                public void call() {
                    startEventUpdateLoop();
                    getTeamInfo();
                }
            });
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        Util.singleButtonVibration(this);

        if (v.getId() == R.id.briefing_title) {
            // Messages are joined with <br><br> here, and the tags are stripped again before the
            // text is shown.
            String logs = "";

            // Dismissed requests and socket messages are only written to the debug log, not to the
            // dialog.
            final List<JsonClientQueueModel> dismissedRequests = ClientQueuePreference.getInstance().get(this);
            for (final JsonClientQueueModel request : dismissedRequests) {
                Log.d(LOG_TAG, "--JsonClientQueueModel: " + request);
            }

            final List<SocketMessage> dismissedMessages = WSClientQueuePreference.getInstance().get(this);
            for (final SocketMessage message : dismissedMessages) {
                Log.d(LOG_TAG, "--SocketMessage: " + message);
            }

            // Read once: they choose the text and whether the synchronize button appears, and the
            // button later acts on these values, not on fresh counts.
            final int requestsCount = JsonClientQueue.getInstance().getRequestsCount();
            final int messageCount = WebSocketMaster.getInstance().getTotalMessageCountInQueue();

            // Example: 1 request gives "1 Solution trial is not synchronized", 3 give "3 Solution
            // trials are not synchronized".
            if (requestsCount > 0) {
                logs += String.format((requestsCount == 1) ?
                                "%d Solution trial is not synchronized" : "%d Solution trials are not synchronized",
                        requestsCount);
            }

            if (messageCount > 0) {
                final String text = (messageCount == 1) ? "%d Chat or position message is not synchronized" : "%d Chat or position messages are not synchronized";
                // The separator is added only after earlier text, so the message never starts with
                // blank lines.
                if (logs.equals("")) {
                    logs += String.format(text, messageCount);
                } else {
                    logs += "<br><br>" + String.format(text, messageCount);
                }
            }

            if (JsonClientQueue.getInstance().needsAuthToContinue()) {
                if (logs.equals("")) {
                    logs += "LOGIN to synchonize data!";
                } else {
                    logs += "<br><br>" + "LOGIN to synchonize data!";
                }
            }

            // This text appears only when both counts are zero and no login is needed.
            if (logs.equals("")) {
                logs = "All Solution trials are synchronized";
            }

            // Not cancelable, so it closes only through one of its buttons.
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false);
            dialog.setIcon(R.mipmap.icon);
            dialog.setTitle("Offline Statistik");
            dialog.setMessage(Util.removeHtmlTags(logs));

            // Synchronize is offered only when something is queued; a login need alone shows just
            // OK.
            if (requestsCount > 0 || messageCount > 0) {
                dialog.setPositiveButton(getString(R.string.synchronize), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sending again happens only when online, logged in and an event is
                        // loaded; otherwise the tap just closes the dialog without a message.
                        if (Util.isOnline() && SettingsPreference.isLoggedIn() && EventPreference.getInstance().getEventResponse() != null) {
                            if (requestsCount > 0) {
                                JsonClientQueue.getInstance().start();
                            }
                            if (messageCount > 0) {
                                WebSocketMaster.getInstance().reconnect();
                            }
                        }
                    }
                });
            }

            dialog.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            Util.showDialogSafe(dialog);
        }

        // True consumes the long click whatever view sent it.
        return true;
    }

    @Override
    public void onPageFinished(WebView view) {
        // The view passed in is searched for the web_view id, and the stored strings are handed
        // over once the page has loaded.
        if (view != null) {
            WebView webView = (WebView) view.findViewById(R.id.web_view);
            WebViewUtil.onWebViewPageFinished(webView, base64Strings);
        }
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.VISIBLE;
    }

    @Override
    public String addToHtmlHeader() {
        return "";
    }

    @Override
    public boolean onLinkClicked(String url) {
        return false;
    }

    private void getTeamInfo() {
        // On success the response is stored and shown; on failure the base handling runs first,
        // then the stored copy is shown instead.
        final AbstractResponseHandler<PlayerInfoResponse> handler = new AbstractResponseHandler<PlayerInfoResponse>(this) {
            @Override
            public void onSuccess(final PlayerInfoResponse response) throws ResponseHandlerException {
                PlayerInfoPreference.getInstance().savePlayerinfoResponse(response, BriefingScreen.this);
                fillViewWithPlayerResponse(response);
            }

            @Override
            public void onException(DorvarioException ex, ServerUrlMapper.UseCase useCase) {
                super.onException(ex, useCase);
                onPostServerError();
            }

            @Override
            public void onOffline(OfflineClientException ex, ServerUrlMapper.UseCase useCase) {
                super.onOffline(ex, useCase);
                onPostServerError();
            }

            // A null stored response leaves the views unchanged, because
            // fillViewWithPlayerResponse returns early on null.
            private void onPostServerError() {
                //try to get response from shared prefs
                BriefingScreen.this.fillViewWithPlayerResponse(PlayerInfoPreference.getInstance().getProfilResponse(getActivity()));
            }
        };
        // Sent asynchronously, so the views change later from the handler callbacks.
        client.sendAsync(ServerUrlMapper.UseCase.TEAM_INFO, handler);
    }

    private void fillViewWithPlayerResponse(final PlayerInfoResponse response) {
        if (response == null) {
            return;
        }
        // Replaces the event name set from the stored event in fillViewWithEventResponse.
        name.setText(response.getEventName());
        place.setText(response.getRank());
        teamPoints.setText(String.valueOf(response.getPoints()));
        teamName.setText(response.getUsername());
    }

    private void fillViewWithEventResponse() {
        final EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        // Without a loaded event nothing is filled, the WebView included.
        if (eventResponse == null) {
            return;
        }

        name.setText(eventResponse.getName());

        final Integer pointsByGamelogs = GameLogPreference.getInstance().getPointsByGamelogs();
        // String.valueOf avoids the setText(int) overload, which would treat the number as a
        // resource id; a null total shows as the text null.
        teamPoints.setText(String.valueOf(pointsByGamelogs));

        eventStart.setText(Util.getFormattedTime(eventResponse.getEvdatum(), eventResponse.getEvstart(), eventResponse.getEvstart()));
        eventEnd.setText(Util.getFormattedTime(eventResponse.getEvenddatum(), eventResponse.getEvende(), eventResponse.getEvende()));

        final String content = eventResponse.getEvcommentdt();
        if (content != null) {
            // The returned strings are kept for onPageFinished and replace any from an earlier
            // resume.
            base64Strings = WebViewUtil.fillWebViewWithText(this, webView, content, getString(R.string.app_webview_text_color));

            // below API 16 a YouTube iframe is shown in the native YouTube player
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The native player gets the link that findYoutubeLink extracts from the comment.
                if (WebViewUtil.hasYoutubeIframe(content)) {
                    final String youtubeUrl = WebViewUtil.findYoutubeLink(content);
                    configureYouTubePlayer(youtubeUrl);
                }
            }
        }
    }

    private void configureYouTubePlayer(final String youtubeUrl) {
        try {
            final FragmentManager fm = getSupportFragmentManager();
            // A player fragment left from an earlier resume is cleared and removed first, so at
            // most one player is added to the layout.
            final Fragment fragYoutubePLayer = fm.findFragmentByTag(FRAG_YOUTUBE_TAG);
            if (fragYoutubePLayer != null) {
                if (fragYoutubePLayer instanceof PlayerYouTubeFrag) {
                    ((PlayerYouTubeFrag) fragYoutubePLayer).clear();
                    fm.beginTransaction().remove(fragYoutubePLayer).commit();
                }
            }

            // SUCCESS adds a new player fragment, a user-recoverable error shows the Play Services
            // error dialog, and any other result is only logged.
            final int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {

                final PlayerYouTubeFrag playerYouTubeFrag = PlayerYouTubeFrag.newInstance(youtubeUrl, this);
                fm.beginTransaction().add(R.id.youtubeVideoLayout, playerYouTubeFrag, FRAG_YOUTUBE_TAG).commit();
            } else if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesAvailable)) {

                final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, 1001);
                errorDialog.show();
            } else {
                //GooglePlayServices are not available
                Log.v(LOG_TAG, "No GooglePlayServices available. Can not show video.");
            }
        } catch (Exception e) {
            // Any failure while swapping fragments or checking Play Services is logged, and the
            // screen stays without a video.
            Log.e(LOG_TAG, "", e);
        }
    }
}
