/*
 * Login screen that collects credentials through LoginViewAdapter and sends them asynchronously.
 * On success it stores the token, person and settings and then decides which screen comes next. On
 * each resume it reads its start extras to decide whether the home button is shown and whether the
 * login follows a failed authentication. When the home button is shown, it also asks the server
 * for the current user so it can display who is logged in. The static doLogin and
 * setUserAuthenticationFailed can be used from other activities, and doLogin takes its follow-up
 * action as a MyEvent.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EmptySuccessResponse;
import com.caltelin.tabgame.response.EmptySuccessResponseFactory;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.response.PersonSettingsResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.responsehandler.LoginResponseHandler;
import com.caltelin.tabgame.responsehandler.PasswordResetHandler;
import com.caltelin.tabgame.system.EventsUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.SetTeamNameController;
import com.caltelin.tabgame.viewadapter.LoginViewAdapter;
import com.caltelin.tabgame.viewadapter.ViewAdapter;

import java.util.Map;

/**
 * Activity to login with a username and password
 */
public class Login extends DefaultBackgroundActivity implements View.OnClickListener {
    /**
     * Intent extra flag that marks the screen as opened after an authentication failure; its value
     * is passed on to the login response handler.
     */
    public static final String KEY_AUTHENTICATION_FAILED = "KEY_AUTHENTICATION_FAILED";
    private static final String LOG_TAG = Login.class.getCanonicalName();

    /**
     * Intent extra that hides the home button when it is false, which also stops the current-user
     * lookup on resume; the value is forwarded to Register.
     */
    public static final String KEY_SHOW_HOMEBUTTON = "KEY_SHOW_HOMEBUTTON";

    /**
     * Server error key or value that checkUserInfo does not treat as an error.
     */
    private static final String USER_NOT_ACTIVE_ERROR_KEY = "notActive";

    /**
     * Client for the login request, reused on each click; its parameters are cleared and set again
     * before every send.
     */
    private final JsonClient<PersonResponse, PersonResponseFactory> client = new JsonClient<PersonResponse, PersonResponseFactory>(
            new PersonResponseFactory());
    /**
     * Client for the password reset request, passed to Profile.doPasswordReset.
     */
    private final JsonClient<EmptySuccessResponse, EmptySuccessResponseFactory> passwordResetClient = new JsonClient<EmptySuccessResponse, EmptySuccessResponseFactory>(
            new EmptySuccessResponseFactory());

    private final ViewAdapter<Activity> viewAdapter = new LoginViewAdapter(this);

    /**
     * Set back to true on every resume before the extras are read, so a missing extra means the
     * home button is shown.
     */
    private boolean showHomeButton = true;
    /**
     * validateHomeButton sets this to the inverse of showHomeButton, and onResume then uses it
     * only to decide whether checkUserInfo runs.
     */
    private boolean startedFromEasyLogin = false;
    /**
     * Starts as true but is overwritten on each resume from KEY_AUTHENTICATION_FAILED, which
     * defaults to false.
     */
    private boolean startedBecauseOfFailedAuthentication = true;

    /**
     * Sets the UI components and adds the necessary listener
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        final View login_register = findViewById(R.id.login_register);
        final View login_login = findViewById(R.id.login_login);
        final View login_pw_forgotten = findViewById(R.id.login_pw_forgotten);

        // Listeners are attached only when all three views have the expected widget types;
        // otherwise none of the buttons react.
        if (login_register instanceof Button && login_login instanceof Button && login_pw_forgotten instanceof ImageButton) {
            login_register.setOnClickListener(this);
            login_login.setOnClickListener(this);
            login_pw_forgotten.setOnClickListener(this);
        }

    }

    /**
     * Checks the stored user and the privacy policy
     */
    @Override
    protected void onResume() {
        super.onResume();
        // validateHomeButton must run before the check below because it sets startedFromEasyLogin.
        // Since it does so on every resume, the current-user lookup repeats on each resume while
        // the home button is shown.
        showHomeButton = true;
        validateHomeButton();
        if (!startedFromEasyLogin) {
            startedFromEasyLogin = true;
            checkUserInfo();
        }
        startedBecauseOfFailedAuthentication = isStartedBecauseOfAuthenticationError();

        // Passes a callback that stores the privacy policy key in SettingsPreference.
        checkPrivacyPolicy(new Runnable() {
            @Override
            public void run() {
                SettingsPreference.setPrivacyPolicyKey();
            }
        });
    }

    /**
     * Returns false when the activity was started without extras or without the flag.
     */
    protected boolean isStartedBecauseOfAuthenticationError() {
        final Bundle startExtras = getIntent().getExtras();
        boolean authFailed = false;
        if (startExtras != null) {
            authFailed = startExtras.getBoolean(KEY_AUTHENTICATION_FAILED, false);
        }
        return authFailed;
    }

    /**
     * handles an onClick event on one of the buttons
     */
    @Override
    public void onClick(View v) {
        // Every button tap vibrates before it is dispatched by view id.
        Util.singleButtonVibration(v.getContext());
        if (v.getId() == R.id.login_register) {
            final Intent register_intent = new Intent(this, Register.class);
            // Passes on the home button state so Register shows or hides the button the same way.
            register_intent.putExtra(KEY_SHOW_HOMEBUTTON, showHomeButton);
            startActivity(register_intent);
        } else if (v.getId() == R.id.login_login) {
            // No QR check-in code is passed (the string is empty), so a successful login goes
            // through the name change check or straight to afterLoginSuccess.
            doLogin(startedBecauseOfFailedAuthentication, client, viewAdapter, this, "", new MyEvent() {

                @Override
                public void call() {
                    afterLoginSuccess();
                }
            });
        } else if (v.getId() == R.id.login_pw_forgotten) {
            Profile.doPasswordReset(this, passwordResetClient, new PasswordResetHandler(this));
        }
    }

    /**
     * Chooses the screen after a successful login. A newly selected event opens Player and closes
     * this screen. Otherwise easy event selection opens when it is enabled and either there is no
     * event or the selected event is the main event. In every other case, including missing
     * settings, this screen simply closes.
     */
    private void afterLoginSuccess() {
        if (EventPreference.getInstance().isNewSelectedEvent(Login.this)) {
            Intent intent = new Intent(Login.this, Player.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing Player instance in
            // the task, so Player comes to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        PersonSettingsResponse settings = PersonSettingsPreference.getInstance().getPersonSettingsResponse(Login.this);

        if (settings != null) {
            boolean easyEventSelection = settings.isEasyEventSelection();
            int mainEventId = settings.getMainEventId();
            String mainEventName = settings.getMainEventName();

            if (easyEventSelection && (eventResponse == null || EventPreference.getInstance().isSelectedEventMainEvent(Login.this))) {

                Intent intent = new Intent(Login.this, EasyEventSelection.class);
                intent.putExtra("KEY_MAIN_EVENT_ID", mainEventId);
                intent.putExtra("KEY_MAIN_EVENT_NAME", mainEventName);
                // This screen is not finished here, so going back from EasyEventSelection returns
                // to the login screen.
                startActivity(intent);
            } else {
                finish();
            }

        } else {
            finish();
        }

    }

    /**
     * checks whether the user is logged in
     */
    protected void checkUserInfo() {
        // A new client is created for each call, separate from the login client whose parameters
        // come from the form.
        JsonClient<PersonResponse, PersonResponseFactory> jsonClient = new JsonClient<PersonResponse, PersonResponseFactory>(
                new PersonResponseFactory());
        jsonClient.sendAsync(ServerUrlMapper.UseCase.GETUSER, new AbstractResponseHandler<PersonResponse>(this) {

            @Override
            public void onSuccess(PersonResponse response) throws ResponseHandlerException {
                PersonPreference.getInstance().savePersonResponse(response, Login.this);
                // When a test token is set, onError(null) is called, which reports nothing, so the
                // logged-in name is not shown.
                if (SettingsPreference.getTestToken() != null) {
                    onError(null);
                } else {
                    setUserRecognized(getWindow().getDecorView(), R.id.login_user_auth, response);
                }
            }

            @Override
            public void onError(ErrorResponse response) throws ResponseHandlerException {
                // A missing response or a user not active error is no error, everything else is.
                boolean isError = false;
                // For example, errors {"state": "notActive"} match by value and are suppressed,
                // while {"password": "wrong"} is passed on to the base handler.
                if (response != null) {
                    isError = true;
                    Map<String, String> errors = response.getErrors();

                    if (errors != null && errors.size() > 0) {
                        for (String key : errors.keySet()) {
                            if (USER_NOT_ACTIVE_ERROR_KEY.equals(key) || USER_NOT_ACTIVE_ERROR_KEY.equals(errors.get(key))) {
                                isError = false;
                                break;
                            }
                        }
                    }
                }
                if (isError) {
                    // Only real errors reach the base handler's default error handling.
                    super.onError(response);
                }
            }
        });
    }

    /**
     * validates whether to show the home button or not
     */
    private void validateHomeButton() {
        final Bundle startExtras = getIntent().getExtras();

        if (startExtras != null) {
            // The extra defaults to true, matching the value set in onResume.
            showHomeButton = startExtras.getBoolean(KEY_SHOW_HOMEBUTTON, true);
        }

        if (showHomeButton) {
            findViewById(R.id.header_home).setVisibility(View.VISIBLE);
            startedFromEasyLogin = false;
        } else {
            // INVISIBLE hides the button but keeps its layout space in the header.
            findViewById(R.id.header_home).setVisibility(View.INVISIBLE);
            startedFromEasyLogin = true;
        }
    }

    /*
     * Shows the name of the user that is already logged in
     */
    public void setUserRecognized(View rootView, int resId, PersonResponse personResponse) {
        View v = rootView.findViewById(resId);
        // Returns silently when the id is not a TextView or the response has no username.
        if (!(v instanceof TextView)) {
            return;
        }
        TextView userAuth = (TextView) v;
        final String username = personResponse.getUsername();
        if (username == null) {
            return;
        }
        // The username is appended directly to the resource text, and no separator is added here.
        final String value = rootView.getContext().getString(R.string.login_logged_in_as) + username;
        userAuth.setText(value);
    }

    /*
     * Shows a message after login has been done with wrong username/password
     */
    public static void setUserAuthenticationFailed(View rootView, int resId) {
        View v = rootView.findViewById(resId);
        if (!(v instanceof TextView)) {
            return;
        }

        TextView userAuth = (TextView) v;
        // Opaque dark red (RGB 153, 0, 0) highlights the failure message.
        userAuth.setTextColor(Color.argb(255, 153, 0, 0));
        final String value = rootView.getContext().getString(R.string.login_wrong_login);
        userAuth.setText(value);
    }

    /**
     * The raw JsonClient and ViewAdapter types let any activity pass its own client and form
     * adapter. qrCheckInAtStart must not be null, because isEmpty is called on it. afterLogin may
     * be null, in which case no follow-up runs.
     */
    public static void doLogin(final Boolean startedBecauseOfFailedAuthentication, final JsonClient client, final ViewAdapter loginViewAdapter,
            final Activity activity, final String qrCheckInAtStart, final MyEvent afterLogin) {
        final LoginResponseHandler handler = new LoginResponseHandler(activity, startedBecauseOfFailedAuthentication) {

            @Override
            public void onSuccess(PersonResponse content) throws ResponseHandlerException {
                // Clears earlier form errors before any stored state is updated.
                loginViewAdapter.removeErrors();

                String token = content.getToken();

                // The base handler's onSuccess runs with the token before the token, person and
                // settings are stored locally.
                super.onSuccess(content, token);

                SettingsPreference.storeToken(token);
                PersonPreference.getInstance().savePersonResponse(content, getActivity());
                PersonSettingsPreference.getInstance().savePersonSettingsResponse(content.getSettingsResponse(), getActivity());

                // With a QR code, afterLogin runs only after the event has been read and the
                // result is an EventResponse; any other response skips it.
                if (!qrCheckInAtStart.isEmpty()) {
                    DorvarioQR qr = new DorvarioQR(activity, qrCheckInAtStart);
                    EventsUtil.readNewEvent(getActivity(), qr, true, new MyResponseEvent() {
                        @Override
                        public void call(Response response) {
                            if (response instanceof EventResponse && afterLogin != null) {
                                afterLogin.call();
                            }
                        }
                    });
                } else if (content.getMayChangeName()) {
                    // The controller gets afterLogin. If execute throws, the error is logged
                    // and afterLogin is called directly.
                    SetTeamNameController controller = new SetTeamNameController(getActivity(), afterLogin);
                    try {
                        controller.execute();
                    } catch (UseCaseControllerException ex) {
                        Log.e(LOG_TAG, "Unable to ask for Team name", ex);
                        if (afterLogin != null) {
                            afterLogin.call();
                        }
                    }
                } else if (afterLogin != null) {
                    afterLogin.call();
                }
            }

            @Override
            public void onError(ErrorResponse content) throws ResponseHandlerException {
                // Login errors are shown by the view adapter, and the base handler is not called.
                loginViewAdapter.processErrorResponse(content);
            }

        };

        // Parameters are taken from the view adapter right before the request, replacing any left
        // over from an earlier attempt.
        client.clearAndSetParameters(loginViewAdapter);
        client.sendAsync(ServerUrlMapper.UseCase.LOGIN, handler);
    }

    /**
     * Returns the Title from the R class.
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_login);
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.VISIBLE;
    }
}
