/*
 * A start screen with three choices: open the main event, scan an event QR code, or browse the
 * event list. Each resume reads the main event id and name from the intent, shortens the name for
 * its button, and runs init either directly or after the privacy policy check. init first handles
 * a QR code stored by onActivityResult. Otherwise, when the saved event is not the main event, it
 * loads the events and keeps the main one in mainEvent. The main button uses mainEvent to switch
 * the saved event before it opens Player.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.caltelin.tabgame.activities.HomeBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.listeners.LoginClickListener;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventListResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.system.EventsUtil;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.ChooseEventController;

import java.util.List;

public class EasyEventSelection extends HomeBackgroundActivity implements View.OnClickListener {

    private static final String LOG_TAG = EasyEventSelection.class.getName();

    public static final String KEY_MAIN_EVENT_ID = "KEY_MAIN_EVENT_ID";
    public static final String KEY_MAIN_EVENT_NAME = "KEY_MAIN_EVENT_NAME";

    private EventResponse mainEvent;
    /**
     * Default id when the intent has no extras; it is compared with each event's id_event after
     * parsing that id as an int.
     */
    private int mainEventId = 1;
    private String mainEventName = "";

    /**
     * Holds the value returned by EventsUtil.handleActivityResult; init treats an empty string as
     * nothing to process.
     */
    private String qrCheckInAtStart = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easy_event_selection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.event_main).setOnClickListener(this);
        findViewById(R.id.event_scan).setOnClickListener(this);
        findViewById(R.id.event_start).setOnClickListener(this);
        findViewById(R.id.header_menu_tg_btn_login).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt gives 0 and getString gives null when a key is missing, hence the null
            // check on the name below.
            mainEventId = extras.getInt(KEY_MAIN_EVENT_ID);
            mainEventName = extras.getString(KEY_MAIN_EVENT_NAME);

        }

        // shorten the name in case it is too long
        int size = Constants.EASY_EVENT_SELECTION_EVENT_NAME;
        // The length limit is 30 characters on phones and 42 on tablets.
        if (Util.isTablet(this)) {
            size = Constants.EASY_EVENT_SELECTION_EVENT_NAME_TABLET;
        }
        if (mainEventName != null) {
            // set main event name
            View mainEventButton = findViewById(R.id.event_main);
            if (mainEventButton instanceof Button) {
                ((Button) mainEventButton).setText(Util.checkStringLength(mainEventName, size));
            }
        }

        // init runs either here, when checkPrivacyPolicy returns true, or later from the Runnable,
        // which first records the policy key.
        if (checkPrivacyPolicy(new Runnable() {
            @Override
            public void run() {
                SettingsPreference.setPrivacyPolicyKey();
                init();
            }
        })) {
            init();
        }

        if (PersonPreference.getInstance().isGoogleTestAccount(this)) {
            // get login button
            View loginButton = findViewById(R.id.header_menu_tg_btn_login);
            if (loginButton != null) {
                // hide login button
                loginButton.setVisibility(View.GONE);
            }
        }


    }

    private void init() {
        //check if there was a qr check in at start
        if (!qrCheckInAtStart.isEmpty()) {
            Log.d(LOG_TAG, "qrCheckInAtStart: " + qrCheckInAtStart);
            EventsUtil.readNewEventQRCode(this, new DorvarioQR(this, qrCheckInAtStart), true, new MyResponseEvent() {

                @Override
                public void call(Response result) {
                    // On success the Player screen replaces this one. On failure the code code is
                    // cleared and init runs again, now taking the else branch so that the events
                    // still load.
                    if (result != null) {
                        Intent intent = new Intent(EasyEventSelection.this, Player.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // failed to read qr code
                        qrCheckInAtStart = "";
                        init();
                    }
                }
            });
        } else {
            // get saved event
            EventResponse savedEvent = EventPreference.getInstance().getEventResponse(getApplicationContext());
            // Events are loaded only when there is no saved event or it differs from the main
            // event; otherwise mainEvent stays null, which onClick allows because no switch is
            // needed then.
            if (savedEvent == null || Integer.parseInt(savedEvent.getId_event()) != mainEventId) {

                // load events
                loadEvents(new MyResponseEvent() {

                    @Override
                    public void call(Response response) {
                        loadEventsPostCallback(response);
                    }
                });

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        findViewById(R.id.event_main).setOnClickListener(null);
        findViewById(R.id.event_scan).setOnClickListener(null);
        findViewById(R.id.event_start).setOnClickListener(null);
        findViewById(R.id.header_menu_tg_btn_login).setOnClickListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String error = EventsUtil.handleActivityResult(requestCode, resultCode, intent);
        // Kept for the init call that follows in onResume.
        qrCheckInAtStart = error;

    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_easy_event_selection);
    }

    @Override
    public void onClick(View view) {
        Util.singleButtonVibration(view.getContext());
        if (view.getId() == R.id.event_main) {
            //get saved event
            EventResponse savedEvent = EventPreference.getInstance().getEventResponse(getApplicationContext());
            // With no saved event, or with the main event already saved, this goes straight to
            // Player. A click is ignored while a switch is needed but the event list has not yet
            // provided mainEvent.
            if (savedEvent != null && Integer.parseInt(savedEvent.getId_event()) != mainEventId) {
                if (mainEvent == null) {
                    // the main event has not been loaded
                    return;
                }
                //save main event
                ChooseEventController chooseEventController = new ChooseEventController(this);
                chooseEventController.setEvent(mainEvent);
                try {
                    chooseEventController.execute();
                } catch (UseCaseControllerException e) {
                    // If the controller fails, the user sees its message and the screen stays
                    // open, so Player is not started with the old event.
                    Util.showAlertOkayWithoutTitle(this, e.getMessage());
                    return;
                }
            }
            //switch to player activity
            Intent intent = new Intent(this, Player.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.event_scan) {
            EventsUtil.startQRScanner(this);
        } else if (view.getId() == R.id.event_start) {
            Intent intent = new Intent(this, Events.class);
            // Tells Events where it was opened from and which event is the main one.
            intent.putExtra("KEY_COMING_FROM_EASY_EVENT_SELECTION", true);
            intent.putExtra(KEY_MAIN_EVENT_ID, mainEventId);
            startActivity(intent);
        } else if (view.getId() == R.id.header_menu_tg_btn_login) {
            LoginClickListener.showLoginAfterFailedAuthentication(this, false);
        }
    }

    private void loadEventsPostCallback(Response response) {
        // A null or wrong-typed response leaves mainEvent unset, so the main button stays inactive
        // whenever a switch is needed.
        if (response == null) {
            return;
        }
        if (response instanceof EventListResponse) {
            List<EventResponse> eventResponses = ((EventListResponse) response).getEvents();
            // The first event whose id matches is kept; when none matches, mainEvent keeps its
            // previous value.
            for (int i = 0; i < eventResponses.size(); i++) {
                if (Integer.parseInt(eventResponses.get(i).getId_event()) == mainEventId) {
                    mainEvent = eventResponses.get(i);
                    return;
                }
            }
        } else {
            Log.e(LOG_TAG, "Invalid response type. Need EventListResponse");
        }
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.GONE;
    }
}
