package com.caltelin.tabgame.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caltelin.tabgame.BaseActivity;
import com.caltelin.tabgame.Login;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.callbacks.MessageEvent;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.dialogs.OpcallDialog;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.usecasecontroller.RegisterAnonymousPlayerController;
import com.caltelin.tabgame.usecasecontroller.SetTeamNameController;
import com.caltelin.tabgame.usecasecontroller.SetTeamParticipantsController;
import com.caltelin.tabgame.viewadapter.LoginViewAdapter;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Static helpers of the app: alerts and dialogs, small flows (login, demo player, team name),
 * connectivity, vibration and text helpers.
 */
public class Util {
    private static final String LOG_TAG = Util.class.getName();

    private static final long BUTTON_VIBRATION_MS = 30;
    /** Used when the GL limit can not be read; every OpenGL ES 2.0 device supports this size. */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String[][] BBCODE = {
            {"(?is)\\[(b|i|u|s)\\](.*?)\\[/\\1\\]", "<$1>$2</$1>"},
            {"(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>"},
            {"(?is)\\[url=(.*?)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>"},
            {"(?is)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\"/>"},
            {"(?is)\\[color=(.*?)\\](.*?)\\[/color\\]", "<span style=\"color:$1\">$2</span>"},
            {"(?is)\\[size=(.*?)\\](.*?)\\[/size\\]", "<span style=\"font-size:$1\">$2</span>"}};

    //------------------------------ALERTS-------------------------------------------------

    /**
     * Alert with an OK button. An empty title shows none. Both OK and cancel callbacks may be null.
     * A cancelable alert also has a cancel button and closes on back; both run onCancel.
     * Returns the shown dialog, or null when there is no activity to show it on.
     */
    private static AlertDialog showAlert(Context context, String text, String title, int okTextId,
                                         final MyEvent onOk, boolean cancelable, final MyEvent onCancel) {
        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(text).setCancelable(cancelable)
                .setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) onOk.call();
                    }
                });
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onCancel != null) onCancel.call();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onCancel != null) onCancel.call();
                }
            });
        }
        return showDialogSafe(builder);
    }

    public static Dialog showAlertOkay(Context context, String text, String title) {
        return showAlert(context, text, title, R.string.ok, null, false, null);
    }

    /**
     * @param cancelable true adds a cancel button and lets back close the alert without onOk
     */
    public static Dialog showAlertOkay(Context context, String text, String title, MyEvent onOk, boolean cancelable) {
        return showAlert(context, text, title, R.string.ok, onOk, cancelable, null);
    }

    public static void showAlertOkayWithoutTitle(Context context, String text) {
        showAlert(context, text, null, R.string.ok, null, false, null);
    }

    public static void showAlertOkayWithoutTitle(Context context, String text, MyEvent onOk) {
        showAlert(context, text, null, R.string.ok, onOk, false, null);
    }

    public static void showAlertOkayWithoutTitle(Context context, String text, MyEvent onOk, boolean cancelable) {
        showAlert(context, text, null, R.string.ok, onOk, cancelable, null);
    }

    public static void showAlertOkayWithoutTitle(Context context, String text, MyEvent onOk, boolean cancelable, MyEvent onCancel) {
        showAlert(context, text, null, R.string.ok, onOk, cancelable, onCancel);
    }

    /**
     * Tells that there is no connection. The callback runs after OK.
     */
    public static void showNotOnlineDialog(Context context, MyEvent onOk) {
        if (context != null) {
            showAlert(context, context.getString(R.string.not_online_message), null, R.string.ok, onOk, false, null);
        }
    }

    /**
     * Tells that there is no connection and offers to try again (onRetry) or to cancel (onCancel,
     * also on back).
     */
    public static void showNotOnlineDialog(Context context, MyEvent onRetry, MyEvent onCancel) {
        if (context != null) {
            showAlert(context, context.getString(R.string.not_online_message), null, R.string.retry, onRetry, true, onCancel);
        }
    }

    public static void showNoHighscoreDialog(Context context, MyEvent onOk) {
        if (context != null) {
            showAlert(context, context.getString(R.string.highscore_not_available), null, R.string.ok, onOk, false, null);
        }
    }

    public static void showNoStatisticsDialog(Context context, MyEvent onOk) {
        if (context != null) {
            showAlert(context, context.getString(R.string.statistics_not_available), null, R.string.ok, onOk, false, null);
        }
    }

    /**
     * The viewed team is missing from the statistics answer.
     */
    public static void showTeamNotInStatisticsDialog(Context context, MyEvent onOk) {
        if (context != null) {
            showAlert(context, context.getString(R.string.statistics_team_not_available), null, R.string.ok, onOk, false, null);
        }
    }

    public static void showNotInStatisticsDialog(Context context, MyEvent onOk) {
        showTeamNotInStatisticsDialog(context, onOk);
    }

    public static void showErrorAlert(Throwable e) {
        showErrorAlert(e, ActivityUtil.getCurrentActivity());
    }

    /**
     * Logs the error and shows its message under a generic error title.
     */
    public static void showErrorAlert(Throwable e, Context context) {
        Log.e(LOG_TAG, "", e);
        if (context != null) {
            String message = e == null || e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage();
            showAlertOkay(context, message, context.getString(R.string.an_error_occured));
        }
    }

    /**
     * Logs the error and shows the given string to the user.
     */
    public static void showErrorAlert(int messageId, Throwable e, Context context) {
        Log.e(LOG_TAG, "", e);
        if (context != null) {
            showAlertOkayWithoutTitle(context, context.getString(messageId));
        }
    }

    /**
     * Shows the operator's message. Its OK button tells the server that the message with this
     * checksum was received and marks it as seen, so it is not shown again as a missed opcall.
     */
    public static void showAlertOperator(final BaseActivity activity, String text, final String checksum) {
        final OpcallDialog dialog = new OpcallDialog(activity);
        dialog.setText(text);
        dialog.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebSocketMaster.getInstance().sendOPMessageReceived(checksum);
                activity.resetOpcallNotification(checksum);
                dialog.cancel();
            }
        });
        showDialogSafe(dialog);
    }

    /**
     * Offers to open the location settings.
     */
    public static void displayPromptForEnablingGPS(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.gps_enable_prompt)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton(R.string.no, null);
        showDialogSafe(builder);
    }

    /**
     * Asks for one line of text. The callback gets the text, or null when cancelled.
     */
    public static void showInputDialog(Context context, String title, String message, String positiveButtonText,
                                       String negativeButtonText, final MessageEvent callback) {
        final EditText input = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(input)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.call(input.getText().toString());
                    }
                }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.call(null);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.call(null);
                    }
                });
        showDialogSafe(builder);
    }

    /**
     * @return the shown dialog, or null if its activity is gone or finishing
     */
    public static AlertDialog showDialogSafe(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        return showDialogSafe(dialog) ? dialog : null;
    }

    /**
     * Shows the dialog only while its activity exists and is not finishing.
     *
     * @return true if the dialog was shown
     */
    public static boolean showDialogSafe(Dialog dialog) {
        if (dialog == null) {
            return false;
        }
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Log.w(LOG_TAG, "Dialog not shown, its activity is finishing or missing");
            return false;
        }
        dialog.show();
        return true;
    }

    public static void hideDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    //------------------------------FLOWS--------------------------------------------------

    /**
     * Asks for e-mail and password and logs in like the Login screen; afterLogin runs once the
     * login succeeded. Field errors from the server show the dialog again with the errors marked.
     * When a session was still stored (its token just failed), the user's data is kept.
     */
    public static void showLoginDialog(final Activity activity, final MyEvent afterLogin) {
        if (activity == null) {
            return;
        }
        final boolean relogin = SettingsPreference.isLoggedIn();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(activity);
        email.setId(R.id.login_email);
        email.setHint(R.string.login_hint_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(activity);
        password.setId(R.id.login_pw);
        password.setHint(R.string.login_hint_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(email);
        layout.addView(password);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.activity_title_login).setView(layout)
                .setNegativeButton(R.string.cancel, null).create();
        // The adapter reads the fields of this dialog instead of the activity's views.
        final LoginViewAdapter viewAdapter = new LoginViewAdapter(activity) {
            @Override
            @SuppressWarnings("unchecked")
            protected <V extends View> V getView(int viewId) {
                return (V) layout.findViewById(viewId);
            }

            @Override
            public void processErrorResponse(ErrorResponse errorResponse) {
                super.processErrorResponse(errorResponse);
                showDialogSafe(dialog);
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Login.doLogin(relogin, new JsonClient<PersonResponse, PersonResponseFactory>(new PersonResponseFactory()),
                        viewAdapter, activity, "", afterLogin);
            }
        });
        showDialogSafe(dialog);
    }

    /**
     * Registers and logs in an anonymous demo player after asking for a name.
     */
    public static void showRegisterAnonymousPlayerDialog(Activity activity, MyEvent onSuccess, MyEvent onCancel) {
        try {
            new RegisterAnonymousPlayerController(activity, false, onSuccess, onCancel).execute();
        } catch (UseCaseControllerException e) {
            Log.e(LOG_TAG, "Unable to register an anonymous player", e);
        }
    }

    /**
     * Asks for the team name when the event lets the team change it, then for the team's
     * participants when it lets the team add them. The callback runs after the name was answered,
     * or at once when the name may not be changed.
     */
    public static void askForTeamName(final Activity activity, final EventResponse event, final MyEvent callback) {
        if (event == null) {
            if (callback != null) callback.call();
            return;
        }
        final MyEvent afterName = new MyEvent() {
            @Override
            public void call() {
                if (event.getMayAddParticipants()) {
                    try {
                        new SetTeamParticipantsController(activity, event.getMax_players()).execute();
                    } catch (UseCaseControllerException e) {
                        Log.e(LOG_TAG, "Unable to ask for team participants", e);
                    }
                }
                if (callback != null) callback.call();
            }
        };
        if (event.getMayChangeName()) {
            try {
                new SetTeamNameController(activity, afterName).execute();
            } catch (UseCaseControllerException e) {
                Log.e(LOG_TAG, "Unable to ask for team name", e);
            }
        } else {
            afterName.call();
        }
    }

    /**
     * Shows the event's finish text once, when the event's end (server time) is reached.
     */
    public static void checkIfFinishTextShouldShow(Context context) {
        EventResponse event = EventPreference.getInstance().getEventResponse(context);
        if (event == null || EventPreference.getInstance().getTimeTillEventEnd(context) > 0
                || QuestListPreference.getInstance().isFinishTextShown(context)) {
            return;
        }
        String finishText = event.getFinishText();
        if (finishText != null && (removeHtmlTags(finishText).trim().length() > 0 || WebViewUtil.hasYoutubeIframe(finishText))) {
            WebViewUtil.showAfterAnswerText(finishText, event.getName());
            QuestListPreference.getInstance().setFinishTextShown(context, true);
        }
    }

    /**
     * True when the waypoint has an answer time limit that has run out since its check-in, on the
     * server clock and with the same 300 ms allowance as the countdown.
     */
    public static boolean checkIfTimeIsUp(Context context, Integer waypointId) {
        WaypointDB waypoint = TGWaypointList.getInstance().getById(waypointId);
        if (waypoint == null || waypoint.getAnswerTimeLimit() <= 0 || waypoint.getQuestCheckinTimeStamp() <= 0) {
            return false;
        }
        long passed = EventPreference.getInstance().getCurrentServerTimeStamp(context) - waypoint.getQuestCheckinTimeStamp();
        return passed >= waypoint.getAnswerTimeLimit() * 1000L + 300;
    }

    //------------------------------HELPERS------------------------------------------------

    public static boolean isOnline() {
        return isOnline(null);
    }

    /**
     * A null context falls back to the application.
     */
    public static boolean isOnline(Context context) {
        if (context == null) {
            context = TabtourApp.getAppContext();
        }
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasFastConnection() {
        return Connectivity.isConnectedFast(TabtourApp.getAppContext());
    }

    public static void singleButtonVibration(Context context) {
        singleVibration(context, BUTTON_VIBRATION_MS);
    }

    public static void singleVibration(Context context, long milliseconds) {
        Vibrator vibrator = context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Looks a resource id up by name in an R class, e.g. ("ok", R.string.class).
     *
     * @throws Resources.NotFoundException for an unknown name
     */
    public static int getResourceIdByName(String name, Class<?> resourceClass) {
        try {
            return resourceClass.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new Resources.NotFoundException(resourceClass.getSimpleName() + "." + name);
        }
    }

    public static String getRandomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Formats a server date ("yyyy-MM-dd") and time ("HH:mm:ss") for display, adding " - " and the
     * end time when it differs from the start time. Unparsable values are shown as they are.
     */
    public static String getFormattedTime(String date, String startTime, String endTime) {
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        try {
            String text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(serverFormat.parse(date + " " + startTime));
            if (endTime != null && !endTime.equals(startTime)) {
                text += " - " + timeFormat.format(serverFormat.parse(date + " " + endTime));
            }
            return text;
        } catch (ParseException e) {
            return date + " " + startTime + (endTime != null && !endTime.equals(startTime) ? " - " + endTime : "");
        }
    }

    /**
     * Plain text of an HTML snippet: line breaks and paragraph ends become newlines, other tags are
     * dropped and the common entities decoded. Null gives "".
     */
    public static String removeHtmlTags(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * Cuts a text longer than maxLength to maxLength characters, the last being an ellipsis.
     */
    public static String checkStringLength(String text, int maxLength) {
        if (text == null || text.length() <= maxLength || maxLength < 1) {
            return text;
        }
        return text.substring(0, maxLength - 1) + "\u2026";
    }

    /**
     * A copy with every element trimmed (null elements dropped), in lower case if asked, so that
     * answers compare regardless of spaces and case.
     */
    public static List<String> getListWithTrimmedElements(List<String> list, boolean toLowerCase) {
        List<String> trimmed = new ArrayList<>();
        if (list != null) {
            for (String element : list) {
                if (element != null) {
                    trimmed.add(toLowerCase ? element.trim().toLowerCase() : element.trim());
                }
            }
        }
        return trimmed;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The version name of the installed app, or "" if it can not be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "", e);
            return "";
        }
    }

    /**
     * MD5 of the text as 32 lowercase hex digits (the checksum the server sends with operator
     * calls).
     */
    public static String getMD5EncryptedString(String text) {
        try {
            return Security.hash(text, "MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "", e);
            return "";
        }
    }

    /**
     * The largest texture side the device's OpenGL supports (read from the EGL configs' largest
     * pbuffer width), or DEFAULT_MAX_TEXTURE_SIZE when EGL gives no answer.
     */
    public static int getMaxTextureSize() {
        int max = 0;
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            int[] count = new int[1];
            egl.eglGetConfigs(display, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglGetConfigs(display, configs, count[0], count);
            int[] size = new int[1];
            for (EGLConfig config : configs) {
                egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, size);
                max = Math.max(max, size[0]);
            }
            egl.eglTerminate(display);
        } catch (Throwable e) {
            Log.w(LOG_TAG, "EGL not available", e);
        }
        return max > 0 ? max : DEFAULT_MAX_TEXTURE_SIZE;
    }

    /**
     * Screen size in pixels; without a context that of the system's default display.
     */
    public static Point getScreenDimension(Context context) {
        DisplayMetrics metrics = (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Turns BBCode ([b], [i], [u], [s], [url], [img], [color], [size]) into HTML.
     */
    public static String bbcode(String text) {
        if (text == null) {
            return null;
        }
        for (String[] rule : BBCODE) {
            text = text.replaceAll(rule[0], rule[1]);
        }
        return text;
    }
}
