/*
 * Event list screen: it loads events when logged in, turns each EventResponse into a display
 * Event, and shows them through an adapter that also keeps the raw responses for selection.
 * Choosing an event opens the player. A login dialog guards both the resume path and the header
 * buttons, and its callback loads the list. A code returned by the scanner in onActivityResult is
 * kept in qrCodeObject and used by init on the following resume, which tries a check-in before
 * falling back to the normal list. Header listeners are attached in onResume and detached in
 * onPause.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.listadapter.EventsAdapter;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.model.Event;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventListResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.system.EventsUtil;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Events
 */
public class Events extends DefaultBackgroundActivity implements
        View.OnClickListener {

    /**
     * Log tag
     */
    private static final String LOG_TAG = Events.class.getName();

    /**
     * Reload
     */
    private View reload_button;

    /**
     * QR
     */
    private View qr_button;

    /**
     * Whether the screen was opened from the easy event selection
     */
    private boolean comingFromEasyEventSelection = false;

    /**
     * Event list
     */
    private ListView listView;

    /**
     * Adapter
     */
    private EventsAdapter eventsAdapter;

    /**
     * Extra key: main event id
     */
    public static final String KEY_MAIN_EVENT_ID = "KEY_MAIN_EVENT_ID";

    /**
     * Extra key: opened from the easy event selection
     */
    public static final String KEY_COMING_FROM_EASY_EVENT_SELECTION = "KEY_COMING_FROM_EASY_EVENT_SELECTION";

    /**
     * Scanned QR code
     */
    private String qrCodeObject = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.events);

        reload_button = findViewById(R.id.header_reload);
        qr_button = findViewById(R.id.header_qr);
        listView = (ListView) findViewById(R.id.events_listview);

        // Loading is skipped when logged out; the login dialog in onResume triggers it after a
        // successful login.
        if (SettingsPreference.isLoggedIn()) {
            loadEventsWithCallback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The home button state is recomputed from the intent on every resume.
        validateHomeButton();

        // Listeners are attached here and removed in onPause, so the buttons only react while the
        // screen is in the foreground.
        reload_button.setVisibility(View.VISIBLE);
        reload_button.setOnClickListener(this);

        qr_button.setVisibility(View.VISIBLE);
        qr_button.setOnClickListener(this);

        if (!SettingsPreference.isLoggedIn()) {
            // The callback both loads the list and runs init, so a pending QR code is also handled
            // after login.
            showLoginDialog(new MyEvent() {
                @Override
                public void call() {
                    loadEventsWithCallback();
                    init();
                }
            });
        } else {
            init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        reload_button.setOnClickListener(null);
        qr_button.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load callback that arrives after destroy still builds an adapter, but the null
        // listView keeps it from being attached.
        if (eventsAdapter != null) {
            eventsAdapter.clear();
            eventsAdapter = null;
        }
        listView = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Android delivers the result before onResume, so init in that resume sees the scanned
        // code; the helper's return value replaces any earlier code.
        qrCodeObject = EventsUtil.handleActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public void onClick(View v) {
        Util.singleButtonVibration(v.getContext());
        // A tap on reload or QR while logged out only shows the login dialog, with no follow-up
        // action.
        if (!SettingsPreference.isLoggedIn()) {
            if (!SettingsPreference.isLoggedIn())
                showLoginDialog(null);
            return;
        }

        if (v.getId() == R.id.header_qr) {
            startQRScanner();
        } else if (v.getId() == R.id.header_reload) {
            loadEventsWithCallback();
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_events);
    }

    /**
     * init
     */
    private void init() {
        // Without a scanned code nothing happens here; the list itself is loaded by onCreate or by
        // the login callback.
        if (!qrCodeObject.isEmpty()) {
            // check in with QR
            DorvarioQR qr = new DorvarioQR(this, qrCodeObject);
            EventsUtil.readNewEventQRCode(this, qr, true, new MyResponseEvent() {
                @Override
                public void call(Response response) {
                    // A non-null response counts as a successful check-in: the player opens with
                    // CLEAR_TOP and this screen finishes. A null response clears the code so the
                    // next resume does not retry it, then the list is loaded normally.
                    if (response != null) {
                        // if successful close the whole events
                        // screen and show player.
                        Intent intent = new Intent(Events.this, Player.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        Events.this.finish();
                    } else {
                        qrCodeObject = "";
                        // normal loading
                        loadEventsWithCallback();
                    }
                }
            });
        }
    }

    /**
     * Loads the events
     */
    private void loadEventsWithCallback() {
        loadEvents(new MyResponseEvent() {
            @Override
            public void call(Response response) {
                loadEventsPostCallback(response);
            }
        });
    }

    /**
     * Fills the event list from the loaded response
     * 
     * @param response
     *            Response
     */
    private void loadEventsPostCallback(Response response) {
        // A null response only logs a warning and leaves any existing list unchanged.
        if (response == null) {
            Log.w(LOG_TAG, "Response is null!");
            return;
        }

        if (response instanceof EventListResponse) {

            EventListResponse eventListResponse = (EventListResponse) response;

            List<EventResponse> eventResponses = eventListResponse
                    .getEvents();

            ArrayList<Event> events = new ArrayList<Event>();

            // Start and end strings are formatted by Util from the date and time fields, and HTML
            // tags are stripped from the description. An empty event list gives an empty adapter.
            for (EventResponse er : eventResponses) {
                Event e = new Event();
                e.setTitle(er.getName());
                e.setStart(Util.getFormattedTime(er.getEvdatum(),
                        er.getEvstart(), er.getEvstart()));
                e.setEnd(Util.getFormattedTime(er.getEvenddatum(),
                        er.getEvende(), er.getEvende()));
                e.setDescription(Util.removeHtmlTags(er.getEvcommentdt()));
                events.add(e);
            }

            // create adapter. Keep a reference on eventResponses for selection
            eventsAdapter = new EventsAdapter(this, R.layout.listitem_events, events,
                    eventResponses, new MyEvent() {

                @Override
                public void call() {
                    // The adapter gets the display events and the raw responses in the same order,
                    // so a selected position maps to its response; its MyEvent opens the player.
                    newEventSelected();
                }
            });

            // listView is null after onDestroy, so a late callback only builds the adapter and
            // does not attach it.
            if (listView != null)
                listView.setAdapter(eventsAdapter);

        } else {
            Log.e(LOG_TAG, "Invalid response type. Need EventListResponse");
        }
    }

    /**
     * Opens the player after an event was selected
     */
    private void newEventSelected() {
        Intent intent = new Intent(this, Player.class);
        // CLEAR_TOP brings an existing player instance back to the top; unlike a QR check-in, this
        // screen is not finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows or hides the home button
     */
    private void validateHomeButton() {
        comingFromEasyEventSelection = false;

        Bundle args = getIntent().getExtras();
        if (args != null)
            comingFromEasyEventSelection = args.getBoolean(
                    KEY_COMING_FROM_EASY_EVENT_SELECTION, false);

        // INVISIBLE hides the home button but keeps its space in the header.
        if (comingFromEasyEventSelection) {
            findViewById(R.id.header_home).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.header_home).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scanner
     */
    private void startQRScanner() {
        // The scanned result comes back through onActivityResult.
        EventsUtil.startQRScanner(this);
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        // INVISIBLE hides the branding footer but keeps its layout space.
        return View.INVISIBLE;
    }
}
