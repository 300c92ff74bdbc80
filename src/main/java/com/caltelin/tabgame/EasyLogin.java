/*
 * Login screen activity that wires four buttons in onCreate. On each resume it closes itself if a
 * stored person has a valid token and the settings report a logged-in state. It then re-reads the
 * intent extras into the two fields that steer later steps. A successful login and an accepted
 * anonymous-player dialog both end in afterLoginSuccess, which either opens the player screen,
 * opens the easy event selection or simply finishes. The QR code from the extras is shared state:
 * it is passed to the login call, starts an event check-in for anonymous play, and suppresses the
 * easy event selection when present.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.caltelin.tabgame.activities.HomeBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EmptySuccessResponseFactory;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.response.PersonSettingsResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.responsehandler.LoginResponseHandler;
import com.caltelin.tabgame.responsehandler.PasswordResetHandler;
import com.caltelin.tabgame.system.EventsUtil;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.LoginViewAdapter;
import com.caltelin.tabgame.viewadapter.ViewAdapter;

/**
 * Login screen with options to log in, register, reset the password or play
 * without login.
 */
public class EasyLogin extends HomeBackgroundActivity implements
        View.OnClickListener {

    /**
     * Log tag
     */
    private static final String LOG_TAG = EasyLogin.class.getName();

    /**
     * View adapter of the login form
     */
    private final ViewAdapter<Activity> viewAdapter = new LoginViewAdapter(
            this);

    /**
     * Extra key: started because of a failed authentication
     */
    public static final String KEY_AUTHENTICATION_FAILED = "KEY_AUTHENTICATION_FAILED";

    /**
     * Extra key: QR code to check in with at start
     */
    public static final String KEY_QR_CHECK_IN_AT_START = "KEY_QR_CHECK_IN_AT_START";

    /**
     * Whether the login was started because of a failed authentication
     */
    private boolean startedBecauseOfFailedAuthentication = true;

    /**
     * QR code to check in with at start
     */
    private String qrCheckInAtStart = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.easy_login);

        View login = findViewById(R.id.login_login);
        View withoutLogin = findViewById(R.id.login_without_login);
        View registerBtn = findViewById(R.id.login_register);
        View pwForgotBtn = findViewById(R.id.login_pw_forgotten);

        // If any of the four views is missing or is another widget type, the method returns before
        // registering listeners, so the layout shows but none of its buttons react.
        if (!(login instanceof Button) || !(registerBtn instanceof Button)
                || !(withoutLogin instanceof Button)
                || !(pwForgotBtn instanceof ImageButton))
            return;

        login.setOnClickListener(this);
        withoutLogin.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        pwForgotBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both flags start false, so when no person is stored the screen stays open.
        boolean currentTokenValid = false;
        boolean loggedIn = false;

        PersonResponse personResponse = PersonPreference.getInstance()
                .getPersonResponse(this);
        if (personResponse != null) {
            currentTokenValid = personResponse.isTokenValid();
            loggedIn = SettingsPreference.isLoggedIn();
        }

        // If there is already a valid Token, User can login without entering
        // the Password.
        if (currentTokenValid && loggedIn) {
            // finish() only schedules closing; the rest of onResume still runs, including reading
            // the extras.
            finish();
        }

        // The header's login button is hidden on this screen; the null check covers a header that
        // lacks it.
        final View btnLogin = findViewById(R.id.header_menu_tg_btn_login);
        if (btnLogin != null)
            btnLogin.setVisibility(View.GONE);

        // Extras are read on every resume rather than in onCreate. onResume runs before the user
        // can click, so the default true of startedBecauseOfFailedAuthentication is overwritten
        // before doLogin reads it.
        getArguments();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // checkPrivacyPolicy is inherited from the base activity; the callback passed here calls
        // SettingsPreference.setPrivacyPolicyKey when it is run.
        checkPrivacyPolicy(new Runnable() {
            @Override
            public void run() {
                SettingsPreference.setPrivacyPolicyKey();
            }
        });
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_easy_login);
    }

    @Override
    public void onClick(View v) {
        Util.singleButtonVibration(v.getContext());

        if (v.getId() == R.id.login_register) {
            Intent i = new Intent(this, Register.class);
            // The registration screen is opened with the home button extra set to false.
            i.putExtra("KEY_SHOW_HOMEBUTTON", false);
            startActivity(i);
        } else if (v.getId() == R.id.login_pw_forgotten) {
            // Password reset is handed to Profile, together with a client whose factory expects an
            // empty success response and a handler bound to this activity.
            Profile.doPasswordReset(this, new JsonClient<>(
                            new EmptySuccessResponseFactory()),
                    new PasswordResetHandler(this));

        } else if (v.getId() == R.id.login_without_login) {
            Util.showRegisterAnonymousPlayerDialog(this, // Context
                    // If OK
                    new MyEvent() {
                        @Override
                        public void call() {
                            // An empty string, which getArguments uses as the default, means no QR
                            // check-in was requested.
                            if (!qrCheckInAtStart.isEmpty()) {

                                final DorvarioQR qrMod = new DorvarioQR(
                                        EasyLogin.this, qrCheckInAtStart);
                                // Only an EventResponse restarts the home class; any other
                                // response is ignored. afterLoginSuccess below is called as soon
                                // as readNewEvent returns, not from this callback, so it does not
                                // wait for the check-in result.
                                EventsUtil.readNewEvent(EasyLogin.this, qrMod, true, new MyResponseEvent() {
                                    @Override
                                    public void call(Response response) {
                                        if (response instanceof EventResponse) {
                                            // Restart the home activity
                                            Intent intent = new Intent(
                                                    getWindow()
                                                            .getDecorView()
                                                            .getContext(),
                                                    LoginResponseHandler
                                                            .getHomeClass());
                                            // CLEAR_TOP removes activities above an existing
                                            // instance of the home class, so that instance comes
                                            // back to the top of the stack.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }

                            // continue with login
                            afterLoginSuccess();
                        }
                    }, null);
        } else if (v.getId() == R.id.login_login) {
            // Credential handling lives in Login.doLogin; this screen only builds the client and
            // the success callback.
            doLogin();

        }
    }

    /**
     * Reads the intent extras
     */
    private void getArguments() {
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        // Missing extras give false and an empty code, so a plain start behaves as a normal login
        // without check-in.
        startedBecauseOfFailedAuthentication = (args != null)
                && args.getBoolean(KEY_AUTHENTICATION_FAILED, false);
        qrCheckInAtStart = (args != null) ? args.getString(KEY_QR_CHECK_IN_AT_START, "") : "";
    }

    /**
     * Login
     */
    private void doLogin() {
        // A new client is built for each login attempt, typed to parse a PersonResponse.
        final JsonClient<PersonResponse, PersonResponseFactory> client = new JsonClient<PersonResponse, PersonResponseFactory>(
                new PersonResponseFactory());

        // The QR code is forwarded with the login; afterLoginSuccess runs when Login invokes the
        // MyEvent.
        Login.doLogin(startedBecauseOfFailedAuthentication, client, viewAdapter,
                this, qrCheckInAtStart, new MyEvent() {

                    @Override
                    public void call() {
                        afterLoginSuccess();
                    }
                });
    }

    /**
     * Continues after a successful login
     */
    private void afterLoginSuccess() {
        // A newly selected event takes precedence over everything else: the player opens with
        // CLEAR_TOP and this screen finishes.
        if (EventPreference.getInstance().isNewSelectedEvent(this)) {
            Intent intent = new Intent(this, Player.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else {
            // event is null when no event is stored, and that case counts as nothing selected.
            EventResponse event = EventPreference.getInstance()
                    .getEventResponse();
            PersonSettingsResponse settings = PersonSettingsPreference
                    .getInstance().getPersonSettingsResponse(this);

            if (settings != null) {
                boolean easyEventSelection = settings.isEasyEventSelection();
                int mainEventId = settings.getMainEventId();
                String mainEventName = settings.getMainEventName();

                // Worked cases with easy selection on: no stored event opens EasyEventSelection; a
                // stored main event with no QR code also opens it; a main event with a QR code, or
                // any other stored event, just finishes. With easy selection off, or with no
                // stored settings, the screen finishes.
                if (easyEventSelection
                // only show easy event selection if no event is selected
                // or the selected event is the main event
                        && (event == null
                        || (EventPreference.getInstance().isSelectedEventMainEvent(this)
                            && qrCheckInAtStart.isEmpty()))) {
                    Intent i = new Intent(this, EasyEventSelection.class);
                    i.putExtra(Events.KEY_MAIN_EVENT_ID, mainEventId);
                    i.putExtra("KEY_MAIN_EVENT_NAME", mainEventName);
                    // This branch starts EasyEventSelection without finishing, so the login screen
                    // stays on the back stack beneath it.
                    startActivity(i);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        // GONE hides the default branding footer and frees its space on this screen.
        return View.GONE;
    }

}
