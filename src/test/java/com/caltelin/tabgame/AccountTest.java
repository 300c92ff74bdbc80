/*
 * Drives the account jobs through the app's screens against the game server: the first start and
 * login, the login error on the password field, who is logged in, registration, password reset and
 * playing as a demo player. Helpers type into fields, wait for the next real alert, answer an
 * alert's text field and look up accounts in the server's data by e-mail. AppTest resets the app's
 * statics before each test, so every test starts like a fresh install. a1 also calls newProcess
 * halfway through to start the app a second time, while the stored preferences remain.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1-A6: start, log in, who is logged in, register, password reset, demo player. */
public class AccountTest extends AppTest {

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Both fields are filled before the click, because the click submits whatever they hold.
     */
    private static void logIn(Activity a, String email, String password) {
        type(a, R.id.login_email, email);
        type(a, R.id.login_pw, password);
        a.findViewById(R.id.login_login).performClick();
    }

    /** Waits for a new alert (not the given one) and gives it. */
    private static AlertDialog nextAlert(AlertDialog previous) {
        // The condition needs a dialog other than previous that is showing. It also skips
        // ProgressDialog, a subclass of AlertDialog, so a spinner shown during a request is not
        // taken for the answer. Passing null accepts the first alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Depth-first search for the first EditText; null if the dialog has none, and answer then
     * throws.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = input(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void answer(AlertDialog d, String text) {
        input(d.getWindow().getDecorView()).setText(text);
        // The positive button submits the typed text.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JsonObject account(String email) {
        // Linear search of the server's account list; null if no account has that e-mail.
        for (JsonElement e : server.data.getAsJsonArray("accounts"))
            if (email.equals(e.getAsJsonObject().get("email").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /** A1 up to the home menu: a new player starts, gets EasyLogin, logs in; Player resumes and loads the event. */
    private Player loggedInHome(String email, String password) {
        Player home = startPlayer();
        EasyLogin login = follow(home, EasyLogin.class);
        // The splash stays visible under EasyLogin until a login has happened.
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_splash).getVisibility());
        // Robolectric does not pause Player when it starts another screen; the pause and the later
        // resume give Player the lifecycle it would have on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        logIn(login, email, password);
        // After the login, the screen either finishes or starts a further screen. The next line
        // requires that it finished and went back to Player.
        waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The resume is what lets Player continue and load the event.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // The chat entry of the home menu becomes visible only once the event is loaded.
        waitFor(() -> home.findViewById(R.id.rl_home_menu_chat).getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void a1_startRoutesNewPlayerToEasyLoginAndLoggedInPlayerToHomeMenu() throws Exception {
        // carla's settings: no easy login, no easy event selection -> the home menu of the main event
        Player home = loggedInHome("carla@demo.example", "carla123");
        String token = SettingsPreference.getToken();
        // The server has a team for this token in event 1.
        assertNotNull(server.teamOf(token, 1));
        assertEquals("1", EventPreference.getInstance().getEventResponse().getId_event());
        assertEquals(View.GONE, home.findViewById(R.id.main_splash).getVisibility());
        // The branding archive was downloaded and recorded as complete.
        assertTrue(SettingsPreference.filesDownloadCorrect(SettingsPreference.FILES_BRANDING_ZIP));
        // the next start of the app: the splash leads straight to the home menu
        newProcess();
        Player again = startPlayer();
        waitFor(() -> again.findViewById(R.id.main_splash).getVisibility() == View.GONE);
        // The second start opens no other screen: the home menu appears in Player itself.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_home_menu_chat).getVisibility());
        assertEquals(token, SettingsPreference.getToken());
    }

    @Test
    public void a2_logInWithEmailAndPasswordShowsAWrongPasswordOnTheField() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        logIn(login, "ben@demo.example", "wrong");
        TextView pw = login.findViewById(R.id.login_pw);
        waitFor(() -> pw.getError() != null);
        // A wrong password is shown as an error on the password field, with the app's error text.
        assertEquals(login.getString(R.string.error_code_wrong_password), pw.getError().toString());
        logIn(login, "ben@demo.example", "ben123");
        follow(login, EasyEventSelection.class);
        // A successful login clears the earlier error.
        assertNull(pw.getError());
        assertTrue(SettingsPreference.isLoggedIn());
    }

    @Test
    public void a3_loginScreenShowsWhoIsLoggedInAndLogsInAnother() {
        Player home = loggedInHome("carla@demo.example", "carla123");
        home.findViewById(R.id.header_menu_tg_btn_login).performClick();
        Login login = follow(home, Login.class);
        TextView who = login.findViewById(R.id.login_user_auth);
        waitFor(() -> who.getText().length() > 0);
        // The label is the prefix string directly followed by the username.
        assertEquals(login.getString(R.string.login_logged_in_as) + "carla", who.getText().toString());
        // another account logs in here (A2 on the Login screen): ben's settings offer the event selection
        logIn(login, "ben@demo.example", "ben123");
        follow(login, EasyEventSelection.class);
        // Ben's player id replaces carla's.
        assertEquals("2", SettingsPreference.getPlayerID());
    }

    @Test
    public void a4_registerNeedsTheTermsBoxTicked() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        login.findViewById(R.id.login_register).performClick();
        Register register = follow(login, Register.class);
        type(register, R.id.register_email, "dora@demo.example");
        type(register, R.id.register_username, "dora");
        type(register, R.id.register_pw, "dora123");
        type(register, R.id.register_pw_confirm, "dora123");
        register.findViewById(R.id.register_register).performClick();
        AlertDialog alert = nextAlert(null);
        // Without the terms box ticked, registering only shows this alert.
        assertEquals(register.getString(R.string.register_accept), message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No account was created on the server.
        assertNull(account("dora@demo.example"));

        ((CheckBox) register.findViewById(R.id.register_checkAGB)).setChecked(true);
        register.findViewById(R.id.register_register).performClick();
        // nextAlert is passed the first alert, so that same dialog is not returned again.
        AlertDialog done = nextAlert(alert);
        assertEquals(register.getString(R.string.register_msg_ok), message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success alert closes the Register screen.
        waitFor(register::isFinishing);
        assertEquals("dora", account("dora@demo.example").get("username").getAsString());
        // the new account logs in with the same e-mail and password
        logIn(login, "dora@demo.example", "dora123");
        follow(login, EasyEventSelection.class);
    }

    @Test
    public void a5_resetThePassword() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        login.findViewById(R.id.login_pw_forgotten).performClick();
        AlertDialog ask = nextAlert(null);
        // The e-mail is typed with spaces around it.
        answer(ask, " ben@demo.example ");
        AlertDialog sent = nextAlert(ask);
        assertEquals(login.getString(R.string.forgot_pw_answer), message(sent));
        assertEquals(1, server.passwordResets.size());
        // It reaches the server trimmed, as a single request.
        assertEquals("ben@demo.example", server.passwordResets.get(0).get("email").getAsString());
    }

    /** Plays as a demo player from EasyLogin; a blank name asks again. */
    private void playDemo(EasyLogin login, String name) {
        login.findViewById(R.id.login_without_login).performClick();
        AlertDialog ask = nextAlert(null);
        // A name of spaces only counts as blank.
        answer(ask, "  ");
        AlertDialog again = nextAlert(ask);
        // A blank name brings up a second dialog that asks again.
        assertEquals(login.getString(R.string.demo_question), message(again));
        answer(again, name);
    }

    @Test
    public void a6_playWithoutAnAccountAsDemoPlayer() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        playDemo(login, "Rockets");
        follow(login, EasyEventSelection.class);
        // The demo account is the fourth entry, index 3; the test below shows there are four
        // accounts after one demo player.
        JsonObject demo = server.data.getAsJsonArray("accounts").get(3).getAsJsonObject();
        assertEquals("Rockets", demo.get("username").getAsString());
        assertTrue(demo.get("is_test_account").getAsBoolean());
        // The demo token becomes the active login token.
        assertEquals(SettingsPreference.getTestToken(), SettingsPreference.getToken());
        assertNotNull(SettingsPreference.getTestToken());
    }

    @Test
    public void theStoredDemoPlayerComesBackWithoutAskingAndOpensTheNextScreenOnce() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        playDemo(login, "Rockets");
        follow(login, EasyEventSelection.class);
        String demoToken = SettingsPreference.getTestToken();
        // since then the device was logged in with an account; "play without account" again reuses the demo player
        SettingsPreference.storeToken(server.tokenFor("anna@demo.example"));
        // No name dialog this time: the stored demo token is reused.
        login.findViewById(R.id.login_without_login).performClick();
        waitFor(() -> demoToken.equals(SettingsPreference.getToken()));
        int opened = 0;
        // Drains every started screen. The earlier EasyEventSelection was already taken by follow,
        // so only screens from the second click are counted, and exactly one must be
        // EasyEventSelection.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(EasyEventSelection.class.getName())) opened++;
        }
        assertEquals(1, opened);
        // Still four accounts: no second demo account was created.
        assertEquals(4, server.data.getAsJsonArray("accounts").size());
    }
}
