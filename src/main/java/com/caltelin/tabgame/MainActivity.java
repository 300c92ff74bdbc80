/*
 * Runs the home screen. On each resume it wires the menu buttons and checks the stored language.
 * If that language must be replaced, it restarts through Player. Otherwise it runs a startup
 * chain: a splash, a person fetch, reading any deep-link QR, loading the event and branding, then
 * hiding the splash and showing the post-init dialogs. Three flags (getEventFinished,
 * brandingFinished, timerFinished) coordinate that chain. The splash timer, the event handlers,
 * the branding callback and a timeout set them, and doAfterEventInit goes on only when all three
 * are true. Static fields live for the whole process, so the splash and the person fetch run once
 * unless a language change or a retry resets them.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.caltelin.tabgame.activities.HomeBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.client.FileDownloadClient;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.enums.DorvarioQRType;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.interfaces.IServerFile;
import com.caltelin.tabgame.listeners.LoginClickListener;
import com.caltelin.tabgame.map.MapGroundOverlayList;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.MapEventList;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.preferences.PlayerInfoPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventFileListResponse;
import com.caltelin.tabgame.response.EventFileListResponseFactory;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.EventResponseFactory;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.response.PlayerInfoResponse;
import com.caltelin.tabgame.response.PlayerInfoResponseFactory;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.EventsUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.GetPersonController;
import com.caltelin.tabgame.usecasecontroller.TakeGalleryPhotoController;
import com.caltelin.tabgame.usecasecontroller.UpdateBrandingController;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the home screen. It handles clicks and long clicks itself for every button
 * registered in setOnClickListeners, so onClick dispatches on the view id.
 */
public abstract class MainActivity extends HomeBackgroundActivity implements View.OnClickListener, View.OnLongClickListener {

    private static final String LOG_TAG = MainActivity.class.getName();

    /**
     * Bundle keys used to copy the static hasVideoPlayed and fireGetPersonController into saved
     * instance state and read them back.
     */
    private static final String PARAM_HAS_VIDEO_PLAYED = "PARAM_HAS_VIDEO_PLAYED";
    private static final String PARAM_FIRE_GET_PERSON_CONTROLLER = "PARAM_FIRE_GET_PERSON_CONTROLLER";

    /**
     * Intent extra. When it is true, onResume calls terminate, which disconnects the socket and
     * finishes this activity.
     */
    public static final String KEY_EXIT_APP = "KEY_EXIT_APP";

    /**
     * True once the splash has started in this process. It gates operator alerts, missed opcalls
     * and iBeacon scanning. changeLanguage resets it so the splash plays again after a language
     * restart.
     */
    private static boolean hasVideoPlayed;
    /**
     * Makes the launch counter grow at most once per process. It is set only after the commit
     * succeeds, so a failed write is tried again by the next onCreate.
     */
    private static boolean valueOfLaunchCountModified;
    /**
     * When true, the next init fetches the person first and continues in doCheckIn. init clears it
     * right after firing, so later resumes go straight to initEvent.
     */
    private static boolean fireGetPersonController = true;
    /**
     * Deep-link URI string captured in doCheckIn and passed to EasyLogin. doAfterEventInit resets
     * it to empty once the first gate pass has routed.
     */
    private static String qrCheckInAtStart = "";
    /**
     * Set when the event request fails offline or with an exception. The next successful event
     * load then keeps the chat messages instead of clearing them, and resets the flag.
     */
    private static boolean appWasStartingInOfflineMode;
    private View splashView;
    /**
     * Created only by startSplashTimer, so it stays null when no splash was shown. onPause and
     * doAfterEventInit null-check it before removing its pending runnables.
     */
    private Handler handler;
    /**
     * Gate flags read by doAfterEventInit. timerFinished starts true, so without a splash only the
     * event and branding flags hold the gate shut.
     */
    protected boolean brandingFinished = false;
    protected boolean getEventFinished = false;
    protected boolean timerFinished = true;
    /**
     * False during the first, splash-covered load, so requests run without a progress bar and the
     * gate routes to EasyLogin, EasyEventSelection or the fade. After the first gate pass, and on
     * any init without a splash, it is true: loads show a progress bar and the gate simply hides
     * the splash.
     */
    private boolean showProgressbarWhileLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        splashView = findViewById(R.id.main_splash);

        if (!valueOfLaunchCountModified) {
            // getPreferences gives this activity its own private preference file. Example: a
            // stored count of 4 becomes 5 and is committed synchronously.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            int launchCount = sp.getInt("DorvarioLaunchCount", 0);
            launchCount++;
            SharedPreferences.Editor editor = sp.edit();

            if (editor.putInt("DorvarioLaunchCount", launchCount).commit()) {
                valueOfLaunchCountModified = true;
            }
            // A logged count of 0 means the stored value had wrapped around, since any
            // non-negative stored count gives at least 1 here.
            if (launchCount >= 0) {
                Log.d(LOG_TAG, "App Launch Counter: " + launchCount);
            }
        }

        int appUID = getApplicationInfo().uid;
        Log.v(LOG_TAG, "Applikation UID: " + appUID);

        // A launch carrying a data URI always forces a fresh person fetch, even if an earlier
        // instance in this process had already cleared the flag.
        if (!getQrCheckInAtStart().isEmpty()) {
            fireGetPersonController = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called here, so getIntent and getQrCheckInAtStart still return the
        // intent that first started this activity.
        Log.e(LOG_TAG, "---onNewIntent: " + getQrCheckInAtStart());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked before any other setup. terminate calls finish, which does not return from this
        // method, so the setup below still runs for this resume.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean closeApp = extras.getBoolean(KEY_EXIT_APP, false);
            if (closeApp) {
                terminate();
            }
        }
        // Listeners are attached before init because init may immediately start another activity.
        // The context-menu registration is undone in onPause.
        setOnClickListeners();
        updateViewDueToEventSettings();
        init();
        registerForContextMenu(findViewById(R.id.home_menu_language));
        showChatNotification();

        // Google test accounts never see the header login button. updateViewDueToEventSettings,
        // called just above, also hides the language button for them.
        if (PersonPreference.getInstance().isGoogleTestAccount(this)) {
            View headerMenuLogin = findViewById(R.id.header_menu_tg_btn_login);
            if (headerMenuLogin != null) {
                headerMenuLogin.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        removeOnClickListeners();
        // Drops the pending splash timer and timeout runnables. If the splash was still running,
        // the next onResume sees hasVideoPlayed true, so it does not restart the splash and loads
        // with a progress bar instead.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        unregisterForContextMenu(findViewById(R.id.home_menu_language));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flags are static, so they survive an ordinary activity recreation anyway. Copying
        // them into the bundle restores them when the process itself was recreated.
        if (outState != null) {
            outState.putBoolean(PARAM_HAS_VIDEO_PLAYED, hasVideoPlayed);
            outState.putBoolean(PARAM_FIRE_GET_PERSON_CONTROLLER, fireGetPersonController);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The defaults (video not played, fetch person) match a cold start when the keys are
            // absent.
            hasVideoPlayed = savedInstanceState.getBoolean(PARAM_HAS_VIDEO_PLAYED, false);
            fireGetPersonController = savedInstanceState.getBoolean(PARAM_FIRE_GET_PERSON_CONTROLLER, true);
        }
    }

    @Override
    public void onTextMessage(JSONObject jsonMessage) {
        super.onTextMessage(jsonMessage);
        // Defaults to empty when the message has no type field, so such messages never match
        // below. Only opcall or chat messages, in any letter case, refresh the chat badge.
        String type = "";
        try {
            type = jsonMessage.getString("type");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        if ("opcall".equalsIgnoreCase(type) || "chat".equalsIgnoreCase(type)) {
            showChatNotification();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses of the search key are consumed so they do nothing. Every other key goes to
        // the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Every click, including ones matching no branch below, triggers the single-button
        // vibration first.
        Util.singleButtonVibration(this);
        if (view.getId() == R.id.buttonInfo) {
            Intent intent = new Intent(getApplicationContext(), BriefingScreen.class);
            startActivity(intent);
        } else if (view.getId() == R.id.buttonMap) {
            // The map screen needs Google Play Services. A resolvable problem shows the library's
            // own dialog with request code 9000, and anything else gets a plain alert.
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            if (googleAPI != null) {
                int googleErrorCode = googleAPI.isGooglePlayServicesAvailable(this);
                if (googleErrorCode == ConnectionResult.SUCCESS) {
                    Intent intent = new Intent(this, TGMap.class);
                    startActivity(intent);
                } else if (googleAPI.isUserResolvableError(googleErrorCode)) {
                    googleAPI.getErrorDialog(this, googleErrorCode, 9000).show();
                } else {
                    Util.showAlertOkay(this, "Google Play Services", "Please install Google Play Services");
                }
            } else {
                Util.showAlertOkay(this, "Google Play Services", "Please install Google Play Services");
            }
        } else if (view.getId() == R.id.buttonQuestList) {
            Intent intent = new Intent(this, QuestList.class);
            startActivity(intent);
        } else if (view.getId() == R.id.buttonScores) {
            // A resource flag can swap the highscore button for the tutorial. Otherwise the
            // highscore needs a connection, and offline users get a dialog.
            if (Boolean.valueOf(getResources().getBoolean(R.bool.replace_highscore_by_tutorial))) {
                Intent intent = new Intent(this, Tutorial.class);
                startActivity(intent);
            } else if (Util.isOnline(this)) {
                Intent intent = new Intent(this, Highscore.class);
                startActivity(intent);
            } else {
                Util.showNoHighscoreDialog(this, null);
            }
        } else if (view.getId() == R.id.home_menu_profile) {
            Intent intent = new Intent(this, Profile.class);
            startActivity(intent);
        } else if (view.getId() == R.id.home_menu_events) {
            Intent intent = new Intent(this, Events.class);
            startActivity(intent);
        } else if (view.getId() == R.id.home_menu_foto) {
            TakeGalleryPhotoController controller = new TakeGalleryPhotoController(this);
            try {
                controller.execute();
            } catch (UseCaseControllerException e) {
                Log.e(LOG_TAG, "", e);
            }
        } else if (view.getId() == R.id.home_menu_emergency) {
            // The emergency screen gets a one-element path list holding the event's image name.
            // The base URL is the event base URL plus the event picture path.
            ArrayList<String> file = new ArrayList<>();
            EventResponse eventResponse = EventPreference.getInstance().getEventResponse(this);
            file.add(eventResponse.getEvnotfallbild());
            Intent intent = new Intent(this, ImageScreen.class);
            intent.putStringArrayListExtra("PARAM_FILEPATHS", file);
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_BASE_URL", EventPreference.getInstance().getEventResponse(this).getBaseUrl() + "/caltelin/picture/event/");
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view.getId() == R.id.home_menu_packandgo) {
            // The offline retry calls performClick on this same button, so it re-enters this
            // branch and checks the connection again.
            if (Util.isOnline(this)) {
                downloadOfflineData(true);
            } else {
                Util.showNotOnlineDialog(this, new MyEvent() {
                    @Override
                    public void call() {
                        findViewById(R.id.home_menu_packandgo).performClick();
                    }
                }, null);
            }
        } else if (view.getId() == R.id.home_menu_language) {
            // This works because onResume registered this view for a context menu. The menu is
            // built in onCreateContextMenu.
            openContextMenu(view);
        } else if (view.getId() == R.id.home_menu_opcall) {
            Intent intent = new Intent(getApplicationContext(), OperatorCall.class);
            startActivity(intent);
        } else if (view.getId() == R.id.home_menu_chat) {
            // Uses the cached event without a context argument. If no event is loaded, the click
            // does nothing.
            EventResponse eventPreference = EventPreference.getInstance().getEventResponse();
            if (eventPreference != null) {
                Intent intent = new Intent(this, Chat.class);
                intent.putExtra("chat_team_creation_allowed", eventPreference.getChatsCanBeEdited());
                startActivity(intent);
            }
        } else if (view.getId() == R.id.home_menu_imprint) {
            Intent intent = new Intent(this, Imprint.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The test view's long click is consumed without any action. Any other view returns false
        // so normal handling goes on.
        if (v.getId() == R.id.home_menu_test) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_language, menu);
        menu.setHeaderTitle(getString(R.string.dialog_select_language));

        // Hides the entry for the language currently in use, so only a different language can be
        // picked. Example: locale "de" hides language_ger. A language not listed here leaves every
        // entry visible.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        switch (currentLanguage) {
            case "en":
                MenuItem langEnglish = menu.findItem(R.id.language_en);
                if (langEnglish != null) {
                    langEnglish.setVisible(false);
                }
                break;
            case "de":
                MenuItem langGerman = menu.findItem(R.id.language_ger);
                if (langGerman != null) {
                    langGerman.setVisible(false);
                }
                break;
            case "da":
                MenuItem langDanish = menu.findItem(R.id.language_dan);
                if (langDanish != null) {
                    langDanish.setVisible(false);
                }
                break;
            case "es":
                MenuItem langSpanish = menu.findItem(R.id.language_es);
                if (langSpanish != null) {
                    langSpanish.setVisible(false);
                }
                break;
            case "fr":
                MenuItem langFrench = menu.findItem(R.id.language_fr);
                if (langFrench != null) {
                    langFrench.setVisible(false);
                }
                break;
            case "it":
                MenuItem langItalian = menu.findItem(R.id.language_it);
                if (langItalian != null) {
                    langItalian.setVisible(false);
                }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Danish and Spanish are built with an explicit country, while the others use the
        // language-only constants. An unknown item leaves locale null and falls through to the
        // superclass.
        Locale locale = null;
        switch (item.getItemId()) {
            case R.id.language_ger:
                locale = Locale.GERMAN;
                break;
            case R.id.language_en:
                locale = Locale.ENGLISH;
                break;
            case R.id.language_dan:
                locale = new Locale("da", "DK");
                break;
            case R.id.language_es:
                locale = new Locale("es", "ES");
                break;
            case R.id.language_fr:
                locale = Locale.FRENCH;
                break;
            case R.id.language_it:
                locale = Locale.ITALIAN;
                break;
        }
        if (locale != null) {
            selectNewLanguage(locale);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void terminate() {
        Log.i(LOG_TAG, "terminate");
        try {
            // isAppClosing is set before the socket disconnects. If disconnect throws, the
            // exception is logged and finish is not reached.
            isAppClosing = true;
            WebSocketMaster.getInstance().disconnect();
            finish();
        } catch (Exception exp) {
            Log.e(LOG_TAG, "", exp);
        }
    }

    @Override
    protected void showAlertOperator(String title, String msg) {
        // Operator alerts are dropped while the splash is still up or has not yet played. This
        // keeps them from appearing over the startup animation.
        if (hasVideoPlayed && splashView != null && splashView.getVisibility() == View.GONE) {
            super.showAlertOperator(title, msg);
        }
    }

    @Override
    protected void showMissedOpcalls() {
        // hasVideoPlayed becomes true when the splash starts, not when it ends, so this passes
        // from the first init onward.
        if (hasVideoPlayed) {
            super.showMissedOpcalls();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result, whatever its request code, restarts the iBeacon scan loop.
        if (resultCode == RESULT_OK) {
            IBeaconManager.getInstance(this).startScanLoop(false);
        }
    }

    @Override
    protected void startIBeaconLoop() {
        if (hasVideoPlayed) {
            super.startIBeaconLoop();
        }
    }

    private void init() {
        // If the stored language needs replacing, the app restarts through Player with CLEAR_TOP
        // and the rest of the startup is skipped for this resume.
        if (checkIfLanguageChanged(SettingsPreference.getSelectedLanguage())) {
            clearChatMessages(true);
            Intent intent = new Intent(this, Player.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Reset for every init so that resumes without a splash never wait on the timer. Only
            // the very first init of a process, or the first after a language change, shows the
            // splash and closes the timer flag.
            timerFinished = true;
            splashView.setVisibility(View.GONE);
            if (!hasVideoPlayed) {
                timerFinished = false;
                hasVideoPlayed = true;
                splashView.setVisibility(View.VISIBLE);
                startSplashTimer();
            } else {
                showProgressbarWhileLoading = true;
            }

            // The person fetch continues in doCheckIn through its callback. The flag is cleared
            // even when execute throws, so a failed fetch is not retried on the next resume unless
            // initNoInternetConnectionRetry sets it again.
            if (fireGetPersonController) {
                GetPersonController getPersonController = new GetPersonController(this, new MyEvent() {
                    @Override
                    public void call() {
                        doCheckIn();
                    }
                }, showProgressbarWhileLoading);

                try {
                    getPersonController.execute();
                } catch (UseCaseControllerException e) {
                    Log.e(LOG_TAG, "", e);
                }
                fireGetPersonController = false;
            } else {
                initEvent();
            }
        }
    }

    /**
     * Retry path used by the offline dialog in doCheckIn. It forces the person fetch and reruns
     * the whole init.
     */
    public void initNoInternetConnectionRetry() {
        fireGetPersonController = true;
        init();
    }

    private void startSplashTimer() {
        // After 3000 ms the timer flag opens and a 5000 ms timeout is queued before the gate is
        // tried. Queuing it first lets a gate that opens in that same call cancel it. Worst case
        // the splash lasts about 8 s.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerFinished = true;
                handler.postDelayed(loadingTookTooLong(), 5000);
                doAfterEventInit();
            }
        }, 3000);
    }

    /**
     * Forces all three flags and runs the gate, so a slow network does not keep the splash up
     * forever. It acts only when the event load or the branding has not reported when it runs.
     */
    private Runnable loadingTookTooLong() {
        return new Runnable() {
            @Override
            public void run() {
                if (!getEventFinished || !brandingFinished) {
                    Log.e(LOG_TAG, "Loading took to long. Probably bad internet connection!");
                    getEventFinished = true;
                    brandingFinished = true;
                    timerFinished = true;
                    doAfterEventInit();
                }
            }
        };
    }

    private void doCheckIn() {
        // Both values come from cached preferences. The offline dialog below appears only when
        // there is no connection and neither has been cached.
        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        PersonResponse personResponse = PersonPreference.getInstance().getPersonResponse(this);

        // Retry reruns the init with a person fetch, and cancel closes the app.
        if (!Util.isOnline(this) && eventResponse == null && personResponse == null) {
            Util.showNotOnlineDialog(this, new MyEvent() {
                @Override
                public void call() {
                    initNoInternetConnectionRetry();
                }
            }, new MyEvent() {
                @Override
                public void call() {
                    terminate();
                }
            });
        } else {
            boolean isLoggedIn = SettingsPreference.isLoggedIn();
            boolean easyLogin = PersonSettingsPreference.getInstance().isEasyLogin(this);
            boolean easyEventSelection = PersonSettingsPreference.getInstance().isEasyEventSelection(this);

            // Captures the deep-link URI once so doAfterEventInit can forward it to EasyLogin.
            qrCheckInAtStart = getQrCheckInAtStart();

            // With no QR, a logged-out easy-login user, or an easy-event-selection user with no
            // event or on the main event, skips loading. The gate then sends them to the matching
            // screen, and everyone else loads the event.
            if (qrCheckInAtStart.isEmpty()) {
                if (!isLoggedIn && easyLogin) {
                    getEventFinished = true;
                    brandingFinished = true;
                    doAfterEventInit();
                } else if (easyEventSelection && (eventResponse == null || EventPreference.getInstance().isSelectedEventMainEvent(this))) {
                    getEventFinished = true;
                    brandingFinished = true;
                    doAfterEventInit();
                } else {
                    initEvent();
                }
            } else {
                // A logged-out user with an event QR cannot check in yet, so they go through easy
                // login or a normal load. Every other QR is read by EventsUtil and handled in
                // afterReadingNewEvent.
                DorvarioQR dorvarioQR = new DorvarioQR(this, qrCheckInAtStart);
                if (!isLoggedIn && dorvarioQR.getDorvarioQRType().equals(DorvarioQRType.EventQR)) {
                    if (easyLogin) {
                        getEventFinished = true;
                        brandingFinished = true;
                        doAfterEventInit();
                    } else {
                        initEvent();
                    }
                } else {
                    EventsUtil.readNewEventQRCode(this, dorvarioQR, false, new MyResponseEvent() {
                        @Override
                        public void call(Response response) {
                            afterReadingNewEvent(response);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the launch intent's data URI as a string, or an empty string when there is no intent
     * or no data. Callers treat empty as no QR.
     */
    private String getQrCheckInAtStart() {
        String dataString = "";
        if (getIntent() != null) {
            if (getIntent().getData() != null) {
                Uri data = getIntent().getData();
                dataString = data.toString();
                Log.d(LOG_TAG, "QR_data: " + data.toString());
            }
        }

        return dataString;
    }

    private void afterReadingNewEvent(Response response) {
        // A successful QR read loads that event. On failure, no cached event opens the gate at
        // once. A cached event that matches the QR id loads normally. A different cached event is
        // cleared, selected event id 0 is stored, and the gate opens.
        if (response instanceof EventResponse) {
            initEvent();
        } else {
            if (EventPreference.getInstance().getEventResponse() == null) {
                getEventFinished = true;
                brandingFinished = true;
                doAfterEventInit();
            } else {
                if (currentEventIdEqualsQrCodeEvent()) {
                    initEvent();
                } else {
                    SettingsPreference.clearEventBasedData(MainActivity.this);
                    SettingsPreference.storeSelectedEventID(0);
                    getEventFinished = true;
                    brandingFinished = true;
                    doAfterEventInit();
                }
            }
        }
    }

    private boolean currentEventIdEqualsQrCodeEvent() {
        int eventidFromQRCode = 0;
        if (getIntent() != null) {
            if (getIntent().getData() != null) {
                Uri data = getIntent().getData();
                String dataString = data.toString();
                String[] split = dataString.split("/");
                boolean eventMarker = false;
                for (String item : split) {
                    if (!eventMarker) {
                        if (item.equals("e")) {
                            eventMarker = true;
                        }
                    } else {
                        try {
                            eventidFromQRCode = Integer.parseInt(item);
                        } catch (NumberFormatException nfe) {
                            Log.e(LOG_TAG, "Could not parse " + item);
                        }
                        break;
                    }
                }
            } else {
                // With no intent or no data there is nothing to compare, so the current event
                // counts as matching.
                return true;
            }
        } else {
            return true;
        }
        int selectedEvent = SettingsPreference.getSelectedEvent().intValue();

        // Example: selected event 42 and QR id 42 return true, while selected 42 and QR id 0
        // return false.
        return !(selectedEvent != eventidFromQRCode);
    }

    /**
     * The event is refetched only when it is due for refresh or the offline data is not complete.
     * Otherwise the views are updated from the cached event and the gate is opened directly.
     */
    private void initEvent() {
        // The request queue is started before any branch, so requests sent here or later can be
        // processed.
        JsonClientQueue.getInstance().start();

        if (!EventPreference.getInstance().isEventToRefresh(this) && SettingsPreference.offlineDataDownloadCorrect(this)) {
            updateViewDueToEventSettings();
            getEventFinished = true;
            brandingFinished = true;
            doAfterEventInit();
        } else {
            AbstractResponseHandler<EventResponse> responseHandler = new AbstractResponseHandler<EventResponse>(this) {

                @Override
                public void onSuccess(EventResponse response) throws ResponseHandlerException {
                    try {
                        // The event is saved before its id is stored and before the downloads that
                        // follow.
                        EventPreference.getInstance().saveEventResponse(response, getActivity());
                        EventPreference.getInstance().setIsEventBranded(response.isBranded(), getActivity());

                        try {
                            // An id that cannot be parsed is only logged, and the previously
                            // selected event id is kept.
                            int eventId = Integer.parseInt(response.getId_event());
                            SettingsPreference.storeSelectedEventID(eventId);
                        } catch (NumberFormatException nfe) {
                            Log.e(LOG_TAG, "Could not parse " + response.getId_event());
                        }
                        // Clears the offline directory before the branding and offline zips are
                        // fetched again into it.
                        checkForCorrectZipFiles(response);
                        // Branding completion sets brandingFinished through its callback. That is
                        // why only getEventFinished is set at the end of this method.
                        downloadBrandingZip(showProgressbarWhileLoading);
                        if (response.isOfflineModeAvailable() && response.isDownloadingOfflineDataAutomatically()) {
                            downloadOfflineData(showProgressbarWhileLoading);
                        }
                        if (!appWasStartingInOfflineMode) {
                            clearChatMessages(true);
                        }
                        registerWebsocketClient(response);

                        // Map caches are reset so that markers, zoom and overlays are rebuilt for
                        // the newly loaded event.
                        MapEventList.clean();
                        TGMap.currentZoomLevel = 0.0f;
                        MapGroundOverlayList.clearAll();

                        resetWaypointListColumnSorting(response);
                        appWasStartingInOfflineMode = false;
                        getEventFinished = true;
                        doAfterEventInit();
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "some strange exception occurred.", ex);
                    }
                }

                @Override
                public void onError(ErrorResponse errorResponse) throws ResponseHandlerException {
                    Log.e(LOG_TAG, "----onError: " + errorResponse);
                    // After the message is dismissed, the offline files and event data are
                    // dropped, the person's main event is selected again, the update timestamp is
                    // set to 0, new-event and waypoint-refresh are flagged, and the load is
                    // retried.
                    Util.showAlertOkayWithoutTitle(MainActivity.this, MainActivity.this.getString(R.string.demo_login_unauthorized_event), new MyEvent() {
                        @Override
                        public void call() {
                            String offlineDataPath = StorageUtil.getPrivateDir(false);
                            File offlineDataZip = new File(offlineDataPath);
                            StorageUtil.deleteDirectory(offlineDataZip);
                            SettingsPreference.clearEventBasedData(MainActivity.this);
                            SettingsPreference.storeSelectedEventID(PersonSettingsPreference.getInstance().getMainEventId(MainActivity.this));
                            EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(MainActivity.this, 0);
                            EventPreference.getInstance().setNewSelectedEvent(MainActivity.this, true);
                            TGWaypointList.updateNextTime(true);
                            initEvent();
                        }
                    });

                }

                @Override
                public void onException(DorvarioException exception, ServerUrlMapper.UseCase useCase) {
                    super.onException(exception, useCase);
                    onOfflineAction();
                }

                @Override
                public void onOffline(OfflineClientException e, ServerUrlMapper.UseCase useCaseIdentifier) {
                    super.onOffline(e, useCaseIdentifier);
                    onOfflineAction();
                }

                private void onOfflineAction() {
                    appWasStartingInOfflineMode = true;
                    Log.d(LOG_TAG, "offline startMainActivity");
                    getEventFinished = true;
                    brandingFinished = true;
                    doAfterEventInit();
                }
            };
            JsonClient<EventResponse, EventResponseFactory> client = new JsonClient<>(new EventResponseFactory(), showProgressbarWhileLoading);
            client.sendAsync(ServerUrlMapper.UseCase.GET_EVENT, responseHandler);
        }
    }

    private void doAfterEventInit() {
        // Once open, the two loading flags are reset so a later caller cannot pass again until
        // they are set anew. timerFinished stays true. Removing handler messages cancels a pending
        // timeout.
        if (getEventFinished && brandingFinished && timerFinished) {
            getEventFinished = false;
            brandingFinished = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            // First pass after the splash: it repeats the routing decisions of doCheckIn. The
            // EasyLogin and EasyEventSelection branches leave the splash visible and do not call
            // finishedInit here.
            if (!showProgressbarWhileLoading) {
                EventResponse eventPreference = EventPreference.getInstance().getEventResponse();
                boolean isLoggedIn = SettingsPreference.isLoggedIn();
                boolean easyLogin = PersonSettingsPreference.getInstance().getPersonSettingsResponse(this).isEasyLogin();
                boolean easyEventSelection = PersonSettingsPreference.getInstance().getPersonSettingsResponse(this).isEasyEventSelection();
                int mainEventId = PersonSettingsPreference.getInstance().getPersonSettingsResponse(this).getMainEventId();
                String mainEventName = PersonSettingsPreference.getInstance().getPersonSettingsResponse(this).getMainEventName();

                if (!isLoggedIn && easyLogin) {
                    Intent intent = new Intent(this, EasyLogin.class);
                    intent.putExtra("KEY_QR_CHECK_IN_AT_START", qrCheckInAtStart);
                    startActivity(intent);
                } else if (easyEventSelection && (eventPreference == null || (EventPreference.getInstance().isSelectedEventMainEvent(this) && qrCheckInAtStart.isEmpty()))) {
                    Intent intent = new Intent(this, EasyEventSelection.class);
                    intent.putExtra("KEY_MAIN_EVENT_ID", mainEventId);
                    intent.putExtra("KEY_MAIN_EVENT_NAME", mainEventName);
                    startActivity(intent);
                } else {
                    // Fades the splash from opaque to transparent over 500 ms. finishedInit runs
                    // only when the animation ends.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            splashView.setVisibility(View.GONE);
                            finishedInit();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    splashView.startAnimation(alphaAnimation);
                }
                qrCheckInAtStart = "";
            } else {
                splashView.setVisibility(View.GONE);
                finishedInit();
            }
            // Every later gate pass therefore takes the quick branch above.
            showProgressbarWhileLoading = true;
        }
    }

    protected void finishedInit() {
        // The event update loop and beacon scanning start only when an event is cached.
        if (EventPreference.getInstance().getEventResponse(this) != null) {
            updateViewDueToEventSettings();
            startEventUpdateLoop();
            startIBeaconLoop();
        }

        // When checkPrivacyPolicy returns true, policyChecked runs at once. The runnable stores
        // the policy key before calling policyChecked, so either path reaches it.
        if (checkPrivacyPolicy(new Runnable() {
            @Override
            public void run() {
                SettingsPreference.setPrivacyPolicyKey();
                policyChecked();
            }
        })) {
            policyChecked();
        }

        // Crash reporting is registered after every completed init, using the app id from
        // resources.
        checkForHockeyCrashes(getString(R.string.target_hockey_id));
    }

    private void policyChecked() {
        // The dialogs and checks run in a fixed order and only when an event is cached. The test
        // dialog is told whether the event was newly selected.
        EventResponse eventPreference = EventPreference.getInstance().getEventResponse(this);
        if (eventPreference != null) {
            showTestDialog(EventPreference.getInstance().isNewSelectedEvent(this));
            askUserForGpsInMainEvent();
            Util.askForTeamName(this, eventPreference, null);
            showEventChangedNotification();
            showMissedOpcalls();
            Util.checkIfFinishTextShouldShow(this);
            checkEventTimer();
        }
    }

    private void resetWaypointListColumnSorting(EventResponse response) {
        // A main event that does not load all waypoints uses the main-event sort column. A null
        // response or any other event uses the default column.
        if (response != null && response.isMainEvent() && !response.shouldLoadAllWP()) {
            TGWaypointList.resetSortingColumnForMainEvent();
        } else {
            TGWaypointList.resetSortingColumn();
        }
    }

    private void askUserForGpsInMainEvent() {
        if (EventPreference.getInstance().isSelectedEventMainEvent(this)) {
            askForGps(this);
        }
    }

    private void checkForCorrectZipFiles(EventResponse response) {
        // The private directory is wiped when the last offline download was not complete, or when
        // the event is neither branded nor offline-capable. The downloads in onSuccess then refill
        // it.
        if (!SettingsPreference.offlineDataDownloadCorrect(this) || (!response.isBranded() && !response.isOfflineModeAvailable())) {
            String offlineDataPath = StorageUtil.getPrivateDir(false);
            File offlineDataZip = new File(offlineDataPath);
            StorageUtil.deleteDirectory(offlineDataZip);
        }
    }

    protected void showEventChangedNotification() {
        // The notice is shown once per event change, because the flag is cleared right after the
        // alert is shown. The alert is attached to the current activity.
        if (EventPreference.getInstance().isNewSelectedEvent(this)) {
            Util.showAlertOkayWithoutTitle(ActivityUtil.getCurrentActivity(), getResources().getString(R.string.event_changed));
            EventPreference.getInstance().setNewSelectedEvent(this, false);
        }
    }

    private void registerWebsocketClient(EventResponse response) {
        // The socket login happens only for a logged-in user whose event needs it. It sends the
        // token, the selected event id and whether an event is cached.
        if (EventPreference.getInstance().recentEventNeedsWebSocket(response) && SettingsPreference.isLoggedIn()) {
            registerSocketMessageListener(this);
            Integer eventId = SettingsPreference.getSelectedEvent();
            WebSocketMaster.getInstance().login(SettingsPreference.getToken(), eventId, (EventPreference.getInstance().getEventResponse() != null));
        }
    }

    private void downloadPlayerInfo(final boolean showProgressbar) {

        JsonClient<PlayerInfoResponse, PlayerInfoResponseFactory> playerInfoClient = new JsonClient<>(new PlayerInfoResponseFactory(), showProgressbar);
        // Only success is overridden, so the response is persisted to preferences and failures
        // follow the base handler.
        AbstractResponseHandler<PlayerInfoResponse> responseHandler = new AbstractResponseHandler<PlayerInfoResponse>(this) {
            @Override
            public void onSuccess(PlayerInfoResponse response) throws ResponseHandlerException {
                PlayerInfoPreference.getInstance().savePlayerinfoResponse(response, getActivity());
            }
        };
        playerInfoClient.sendAsync(ServerUrlMapper.UseCase.TEAM_INFO, responseHandler);
    }

    private void downloadSpots(boolean showProgressbar) {
        // LoadListIfEmpty fetches the waypoints only when the list is empty. No callback is
        // passed.
        TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, null, this, showProgressbar);
    }

    private void downloadPerson(final boolean showProgressbar) {
        JsonClient<PersonResponse, PersonResponseFactory> personClient = new JsonClient<>(new PersonResponseFactory(), showProgressbar);
        // As for player info, success persists the person and other outcomes use the base handler.
        AbstractResponseHandler<PersonResponse> responseHandler = new AbstractResponseHandler<PersonResponse>(this) {
            @Override
            public void onSuccess(PersonResponse response) throws ResponseHandlerException {
                PersonPreference.getInstance().savePersonResponse(response, getActivity());
            }
        };
        personClient.sendAsync(ServerUrlMapper.UseCase.GETUSER, responseHandler);
    }

    private void downloadOfflineData(final boolean showProgressbarWhileLoading) {
        // Online: fetches the offline zip and spots, plus player info and person for logged-in
        // users. Offline: a dialog whose retry calls this method again.
        if (Util.isOnline(this)) {
            downloadOfflineDataZip(showProgressbarWhileLoading);
            downloadSpots(showProgressbarWhileLoading);
            if (SettingsPreference.isLoggedIn()) {
                downloadPlayerInfo(showProgressbarWhileLoading);
                downloadPerson(showProgressbarWhileLoading);
            }
        } else {
            Util.showNotOnlineDialog(this, new MyEvent() {
                @Override
                public void call() {
                    downloadOfflineData(showProgressbarWhileLoading);
                }
            }, null);
        }
    }

    protected void updateViewDueToEventSettings() {
        // The four main button labels are always set from EventPreference, even when no event is
        // cached and eventResponse is null.
        EventResponse eventResponse = EventPreference.getInstance().getEventResponse(this);
        TextView btnInfo = (TextView) findViewById(R.id.buttonInfo);
        String customInfo = EventPreference.getInstance().getCustomInfo(this, eventResponse);
        btnInfo.setText(customInfo);

        TextView btnMission = (TextView) findViewById(R.id.buttonQuestList);
        String customMission = EventPreference.getInstance().getCustomTasks(this, eventResponse);
        btnMission.setText(customMission);

        TextView btnMap = (TextView) findViewById(R.id.buttonMap);
        String customMap = EventPreference.getInstance().getCustomMap(this, eventResponse);
        btnMap.setText(customMap);

        TextView btnHighScore = (TextView) findViewById(R.id.buttonScores);
        String customHighScore = EventPreference.getInstance().getCustomHighScore(this, eventResponse);
        btnHighScore.setText(customHighScore);

        if (!Boolean.valueOf(getResources().getBoolean(R.bool.use_imprint))) {
            findViewById(R.id.home_menu_imprint).setVisibility(View.GONE);
        } else {
            findViewById(R.id.home_menu_imprint).setVisibility(View.VISIBLE);
        }

        // The language button is only ever hidden here, never shown again, so the layout's default
        // visibility decides when the feature is on.
        if (!Boolean.valueOf(getResources().getBoolean(R.bool.use_language)) || PersonPreference.getInstance().isGoogleTestAccount(this)) {
            findViewById(R.id.home_menu_language).setVisibility(View.GONE);
        }

        // The per-event buttons change only when an event is cached. Opcall and chat need both the
        // event flag and a login, and the emergency button needs a non-empty image name.
        if (eventResponse != null) {
            if (eventResponse.getOpCallsAllowed()) {
                if (!SettingsPreference.isLoggedIn()) {
                    findViewById(R.id.rl_home_menu_opcall).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.rl_home_menu_opcall).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.rl_home_menu_opcall).setVisibility(View.GONE);
            }
            if (eventResponse.getChatsAllowed()) {
                if (!SettingsPreference.isLoggedIn()) {
                    findViewById(R.id.rl_home_menu_chat).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.rl_home_menu_chat).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.rl_home_menu_chat).setVisibility(View.GONE);
            }

            if (eventResponse.getEvnotfallbild() != null && eventResponse.getEvnotfallbild().length() > 0) {
                findViewById(R.id.home_menu_emergency).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.home_menu_emergency).setVisibility(View.GONE);
            }
            // Pack-and-go appears only when offline mode exists but is not downloaded
            // automatically. The automatic case is handled in initEvent's onSuccess.
            if (eventResponse.isOfflineModeAvailable() && !eventResponse.isDownloadingOfflineDataAutomatically() && SettingsPreference.isLoggedIn()) {
                findViewById(R.id.home_menu_packandgo).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.home_menu_packandgo).setVisibility(View.GONE);
            }
            if (SettingsPreference.isLoggedIn() && eventResponse.isGallery_allowed()) {
                findViewById(R.id.home_menu_foto).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.home_menu_foto).setVisibility(View.GONE);
            }
        }
    }

    private boolean checkIfLanguageChanged(String selectedLanguage) {
        boolean languageChanged = false;
        Locale currentLocale;
        // Maps the stored code to a locale. "dt" is also treated as German, and an unknown code
        // falls back to the current configuration locale.
        if (selectedLanguage == null || selectedLanguage.isEmpty()) {
            currentLocale = getResources().getConfiguration().locale;
        } else if (selectedLanguage.equals("dt") || selectedLanguage.equals("de")) {
            currentLocale = Locale.GERMAN;
        } else if (selectedLanguage.equals("en")) {
            currentLocale = Locale.ENGLISH;
        } else if (selectedLanguage.equals("da")) {
            currentLocale = new Locale("da", "DK");
        } else if (selectedLanguage.equals("es")) {
            currentLocale = new Locale("es", "ES");
        } else if (selectedLanguage.equals("fr")) {
            currentLocale = Locale.FRENCH;
        } else if (selectedLanguage.equals("it")) {
            currentLocale = Locale.ITALIAN;
        } else {
            Log.e(LOG_TAG, "invalid language: " + selectedLanguage);
            currentLocale = getResources().getConfiguration().locale;
        }
        // Returns true only when the stored code differs from its locale's language. Example:
        // stored "dt" maps to German, "de" differs from "dt", so German is applied, "de" is stored
        // and true is returned. The next call finds "de" equal and returns false.
        if (SettingsPreference.getSelectedLanguage().isEmpty()) {
            SettingsPreference.storeSelectedLanguage(currentLocale.getLanguage());
        } else if (!currentLocale.getLanguage().equals(SettingsPreference.getSelectedLanguage())) {
            changeLanguage(currentLocale);
            languageChanged = true;
        }

        return languageChanged;
    }

    private void changeLanguage(Locale locale) {
        // A null locale is ignored, and nothing is reset.
        if (locale == null) {
            return;
        }
        Log.e(LOG_TAG, "selected language: " + locale.getLanguage());

        // Setting the update timestamp to 0, forcing waypoint refresh and resetting both static
        // flags make the restarted home screen replay the splash and reload everything in the new
        // language.
        EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(this, 0);
        TGWaypointList.updateNextTime(true);
        hasVideoPlayed = false;
        fireGetPersonController = true;

        Log.d(LOG_TAG, "change language to " + locale);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // The locale is written into both the activity's resources and the base context's
        // resources so strings load in the new language.
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);

        dm = getBaseContext().getResources().getDisplayMetrics();
        getBaseContext().getResources().updateConfiguration(conf, dm);

        SettingsPreference.storeSelectedLanguage(locale.getLanguage());
    }

    private void selectNewLanguage(final Locale locale) {
        // Switching language needs a connection. The offline dialog's retry calls this method
        // again with the same locale.
        if (!Util.isOnline(this)) {
            Util.showNotOnlineDialog(this, new MyEvent() {
                @Override
                public void call() {
                    selectNewLanguage(locale);
                }
            }, null);

            return;
        }
        changeLanguage(locale);

        clearChatMessages(true);

        // Player is started with CLEAR_TOP and this instance finishes, so the home screen is
        // rebuilt under the new locale.
        Intent intent = new Intent(this, Player.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void downloadOfflineDataZip(boolean showProgressbar) {
        // No callback is passed, so finishing the offline zip never touches the startup gate.
        downloadZip(ServerUrlMapper.UseCase.GETOFFLINEFILES, "offline_data_zip", null, showProgressbar);
    }

    protected void downloadBrandingZip(boolean showProgressbar) {
        // The branding chain ends by opening brandingFinished and trying the gate. If the file
        // list request fails, the callback never runs and the gate depends on the splash timeout.
        downloadZip(ServerUrlMapper.UseCase.GETBRANDINGFILES, "branding_zip", new MyEvent() {
            @Override
            public void call() {
                setBranding(new MyEvent() {
                    @Override
                    public void call() {
                        brandingFinished = true;
                        doAfterEventInit();
                    }
                });
            }
        }, showProgressbar);
    }

    protected void setBranding(MyEvent myEvent) {
        // Runs the branding update with back_home as the drawable and passes myEvent on. An
        // exception from execute is only logged.
        UpdateBrandingController updateBrandingController = new UpdateBrandingController(this, R.drawable.back_home, myEvent);
        try {
            updateBrandingController.execute();
        } catch (UseCaseControllerException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    private void downloadZip(ServerUrlMapper.UseCase useCase, final String settingsStoreKey, final MyEvent callback, boolean showProgressbar) {
        // First fetches the file list for the use case, then downloads those files. The store key
        // and callback are handed to the downloader.
        AbstractResponseHandler<EventFileListResponse> responseHandler = new AbstractResponseHandler<EventFileListResponse>(this) {
            @Override
            public void onSuccess(EventFileListResponse response) throws ResponseHandlerException {
                List<IServerFile> eventFiles = response.getEventFiles();
                downloadFiles(eventFiles, settingsStoreKey, callback);
            }

            @Override
            public void onError(ErrorResponse errorResponse) throws ResponseHandlerException {
                Log.e(LOG_TAG, "error downloading files");
            }
        };
        JsonClient<EventFileListResponse, EventFileListResponseFactory> client = new JsonClient<>(new EventFileListResponseFactory(), showProgressbar);
        // Every file list request is tagged with platform "android".
        client.setParameter("platform", "android");
        client.sendAsync(useCase, responseHandler);
    }

    private void downloadFiles(List<IServerFile> listOfFiles, String fileParams, MyEvent event) {
        FileDownloadClient client = new FileDownloadClient();
        client.downloadAsync(listOfFiles, fileParams, event);
    }

    private void checkForHockeyCrashes(String app_id) {
        // Registers crash reporting with the server URL from resources. Its listener thanks the
        // user after upload, attaches a report description and enables automatic upload.
        CrashManager.register(this, getString(R.string.target_hockey_url), app_id, new CrashManagerListener() {

            @Override
            public void onCrashesSent() {
                // runOnUiThread makes the Toast be created on the main thread.
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Thank you for helping us to improve our software.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public String getDescription() {
                // Get Log
                String result = "";
                String metaData;
                // The density defaults to 1.0 if it cannot be read. If any metadata value fails,
                // the metadata becomes empty and the log part is still collected.
                double density = 1.0;

                try {
                    density = MainActivity.this.getResources().getDisplayMetrics().density;
                } catch (NullPointerException npe) {
                    Log.e(LOG_TAG, "Error reading device density", npe);
                }

                try {
                    metaData = "PersonId: \t" + SettingsPreference.getPlayerID() + "\n";
                    metaData += "UserTeam: \t" + WebSocketMaster.getInstance().getMyTeam() + "\n";
                    metaData += "Language: \t" + SettingsPreference.getSelectedLanguage() + "\n";
                    metaData += "EventId: \t" + SettingsPreference.getSelectedEvent() + "\n";
                    metaData += "Density: \t" + String.valueOf(density) + "\n";
                    metaData += "ServerTime: \t" + EventPreference.getInstance().getCurrentServerTimeAsString(MainActivity.this);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "could not set meta data", ex);
                    metaData = "";
                }
                try {
                    // Dumps the whole log buffer at verbose level and exits. The filter keeps
                    // lines that contain the package name or this class's package prefix, which is
                    // the name up to its last dot.
                    Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "*:V"});
                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    ArrayList<String> myLogs = new ArrayList<>();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // only let the app's own entries pass
                        if ((line.contains(MainActivity.this.getPackageName()) || (line.contains(MainActivity.class.getName().substring(0, MainActivity.class.getName().lastIndexOf(".")))))) {
                            myLogs.add(line);
                        }
                    }
                    br.close();

                    StringBuilder loglines = new StringBuilder();

                    // we only allow the last 200 lines
                    int start = 0;
                    if (myLogs.size() > 200) {
                        start = myLogs.size() - 200;
                    }
                    for (int i = start; i < myLogs.size(); i++) {
                        loglines.append(myLogs.get(i));
                        loglines.append(System.getProperty("line.separator"));
                    }
                    result = loglines.toString();

                    // clear log
                    Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
                } catch (Exception | Error e) {
                    // Error is caught as well, so a failure while reading the log still returns
                    // the metadata with an empty log part.
                    Log.e(LOG_TAG, "Error reading Log", e);
                }
                return metaData + "\n\n" + result;
            }

            @Override
            public boolean shouldAutoUploadCrashes() {
                // Crashes are uploaded without asking the user.
                return true;
            }

        });
    }

    private void setOnClickListeners() {
        findViewById(R.id.buttonInfo).setOnClickListener(this);
        findViewById(R.id.buttonMap).setOnClickListener(this);
        findViewById(R.id.buttonScores).setOnClickListener(this);
        findViewById(R.id.buttonQuestList).setOnClickListener(this);

        // The login button gets its own listener, and the test view below gets only a long-click
        // listener.
        findViewById(R.id.header_menu_tg_btn_login).setOnClickListener(new LoginClickListener(this));

        findViewById(R.id.home_menu_events).setOnClickListener(this);
        findViewById(R.id.home_menu_profile).setOnClickListener(this);
        findViewById(R.id.home_menu_foto).setOnClickListener(this);
        findViewById(R.id.home_menu_emergency).setOnClickListener(this);
        findViewById(R.id.home_menu_packandgo).setOnClickListener(this);
        findViewById(R.id.home_menu_language).setOnClickListener(this);
        findViewById(R.id.home_menu_imprint).setOnClickListener(this);
        findViewById(R.id.home_menu_opcall).setOnClickListener(this);
        findViewById(R.id.home_menu_chat).setOnClickListener(this);
        findViewById(R.id.home_menu_test).setOnLongClickListener(this);
    }

    /**
     * Mirrors setOnClickListeners exactly, so no clicks or long clicks reach this activity while
     * it is paused.
     */
    private void removeOnClickListeners() {
        findViewById(R.id.buttonInfo).setOnClickListener(null);
        findViewById(R.id.buttonMap).setOnClickListener(null);
        findViewById(R.id.buttonScores).setOnClickListener(null);
        findViewById(R.id.buttonQuestList).setOnClickListener(null);
        findViewById(R.id.header_menu_tg_btn_login).setOnClickListener(null);

        findViewById(R.id.home_menu_events).setOnClickListener(null);
        findViewById(R.id.home_menu_profile).setOnClickListener(null);
        findViewById(R.id.home_menu_foto).setOnClickListener(null);
        findViewById(R.id.home_menu_emergency).setOnClickListener(null);
        findViewById(R.id.home_menu_packandgo).setOnClickListener(null);
        findViewById(R.id.home_menu_language).setOnClickListener(null);
        findViewById(R.id.home_menu_imprint).setOnClickListener(null);
        findViewById(R.id.home_menu_opcall).setOnClickListener(null);
        findViewById(R.id.home_menu_chat).setOnClickListener(null);
        findViewById(R.id.home_menu_test).setOnLongClickListener(null);
    }

    @Override
    protected String getActivityTitle() {
        // Returning null means the home screen supplies no title to the base class.
        return null;
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        // INVISIBLE, unlike GONE, hides a view while keeping its layout space.
        return View.INVISIBLE;
    }
}
