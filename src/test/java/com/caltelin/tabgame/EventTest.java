/*
 * Drives the app's screens under Robolectric the way a player would, then checks the effects on
 * the test server's data and on the app's preference singletons. The private helpers at the top
 * build the paths that most tests share: login answers the privacy dialog and signs in, and
 * selection and home go on to the event selection and the main event's home menu. The helpers
 * dialog, answer, scan and online stand in for a player's typing, camera and network. Steps that
 * depend on the app's asynchronous work wait through waitFor or idle on the main looper before
 * anything is read or clicked.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.StorageUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A7–A17: team name and members, events (list, codes, links, main event), profile, briefing, pages, pictures, pack & go, language, exit, gallery photo. */
public class EventTest extends AppTest {

    // ---- how a player gets there ----

    /** Accepts the privacy policy on the app's first screen, EasyLogin, and logs in there. */
    private static EasyLogin login(Player start, String name) {
        EasyLogin login = follow(start, EasyLogin.class);
        // The policy dialog is answered before the form is touched, and policy idles after the
        // click so the login form is reached only once the dialog is gone.
        policy(login, DialogInterface.BUTTON_POSITIVE);
        ((EditText) login.findViewById(R.id.login_email)).setText(name + "@demo.example");
        ((EditText) login.findViewById(R.id.login_pw)).setText(name + "123");
        login.findViewById(R.id.login_login).performClick();
        // Returns the login screen rather than the next screen, so each caller decides whether a
        // team-name dialog is answered before following on.
        return login;
    }

    /** ben (his team may not change its name) logs in: the easy event selection opens. */
    private static ActivityController<EasyEventSelection> selection() {
        // Returns the controller rather than the activity, because scan has to pause and resume
        // this screen around the scanner's result.
        return open(login(startPlayer(), "ben"), EasyEventSelection.class);
    }

    /** ben plays the main event: the home menu, once the event has set its entries. */
    private static Player home() {
        EasyEventSelection sel = selection().get();
        sel.findViewById(R.id.event_main).performClick();
        Player home = follow(sel, Player.class);
        // The emergency entry turning visible is taken as the sign that the event's data has
        // arrived and the menu is complete.
        waitFor(() -> home.findViewById(R.id.home_menu_emergency).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Like follow, keeping the screen's controller (to pause and resume it). */
    private static <A extends Activity> ActivityController<A> open(Activity from, Class<A> type) {
        // A one-element array lets the lambda store the matched intent, since a lambda can capture
        // only effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the shadow's queue, so intents for other
        // screens are dropped while waiting until one for the requested class turns up.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(type.getName()));
        return control(type, next[0]);
    }

    /**
     * The button is one of DialogInterface's BUTTON_ constants: positive accepts the policy and
     * negative declines it.
     */
    private static void policy(FragmentActivity a, int button) {
        // The fragment is looked up by its tag twice: first to wait until it has been added, and
        // then to reach its dialog.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("PRIVACY_FRAGMENT") != null);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PRIVACY_FRAGMENT");
        ((AlertDialog) d.getDialog()).getButton(button).performClick();
        // Idling runs the work the click posted, so callers see its result straight away.
        idle();
    }

    /** The showing alert with this message, once it shows. */
    private static AlertDialog dialog(int message) {
        // The resource id is turned into text once; contentEquals is used because the shadow
        // returns the message as a CharSequence.
        String text = RuntimeEnvironment.getApplication().getString(message);
        AlertDialog[] d = new AlertDialog[1];
        waitFor(() -> {
            // Dialogs that were already dismissed are skipped through isShowing; if several
            // showing alerts carry the same message, the last one in the list wins.
            for (Dialog s : ShadowDialog.getShownDialogs())
                if (s.isShowing() && s instanceof AlertDialog && text.contentEquals(shadowOf((AlertDialog) s).getMessage())) d[0] = (AlertDialog) s;
            return d[0] != null;
        });
        return d[0];
    }

    /** Types into the field of the alert with this message and presses the button. */
    private static void answer(int message, String text, int button) {
        // The cast assumes the alert's custom view is the EditText itself, as the team-name and
        // member dialogs are used here.
        AlertDialog d = dialog(message);
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(button).performClick();
        idle();
    }

    private static String latestMessage() {
        // Reads the alert created most recently, whether it is still showing or not.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Tells the app's queue the network is up (as the system's broadcast does), so it sends what it holds or gets. */
    private static void online() {
        // Getting the queue singleton first makes sure it exists before the connectivity broadcast
        // goes out.
        JsonClientQueue.getInstance();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast on the main looper and runs whatever sending it starts.
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera of the AR view sees the code: the scanner the screen started returns it. */
    private static void scan(ActivityController<? extends Activity> from, String code) {
        // peek rather than get leaves the started-for-result record in place, and its intent is
        // kept so the result can be matched to the same request.
        Intent intent = shadowOf(from.get()).peekNextStartedActivityForResult().intent;
        ARActivity ar = follow(from.get(), ARActivity.class);
        seeCode(ar, code);
        waitFor(ar::isFinishing);
        // Pausing before receiveResult and resuming after it follows the lifecycle a returning
        // scanner causes: the result reaches the paused screen before onResume runs.
        from.pause();
        shadowOf(from.get()).receiveResult(intent, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
        from.resume();
    }

    /** Name of the event the app has loaded. */
    private static String event() {
        // Returns null while no event response is stored, which lets tests check that nothing was
        // entered.
        return EventPreference.getInstance().getEventResponse() == null ? null : EventPreference.getInstance().getEventResponse().getName();
    }

    private static ListView rows(Events events) {
        ListView list = events.findViewById(R.id.events_listview);
        waitFor(() -> list.getAdapter() != null);
        // Without populateItems the ListView has no child views in Robolectric, so getChildAt
        // would return null and no row could be clicked.
        shadowOf(list).populateItems();
        return list;
    }

    // ---- A7 ----

    @Test
    public void teamNameAtLoginAndMembersAtHomeReachTheServer() {
        EasyLogin login = login(startPlayer(), "anna");
        // This account has no team name yet, so logging in asks for one; the blank "  " is refused
        // and the same dialog is asked again.
        answer(R.string.team_name_dialog_message, "  ", DialogInterface.BUTTON_POSITIVE);
        // a blank name asks again
        answer(R.string.team_name_dialog_message, "Owls", DialogInterface.BUTTON_POSITIVE);
        EasyEventSelection sel = follow(login, EasyEventSelection.class);
        // Going online sends the queued rename; afterwards the server marks the team so that it
        // may no longer change its name.
        online();
        waitFor(() -> "Owls".equals(server.team(11).get("name").getAsString()));
        assertFalse(server.team(11).get("may_change_name").getAsBoolean());
        sel.findViewById(R.id.event_main).performClick();
        follow(sel, Player.class);
        // The positive button saves the member and asks for another one; the neutral button still
        // saves the name typed with it, as the expected list of two shows.
        answer(R.string.team_participants_name_dialog_message, "Tom", DialogInterface.BUTTON_POSITIVE);
        answer(R.string.team_participants_name_dialog_message, "Mia", DialogInterface.BUTTON_NEUTRAL);
        online();
        waitFor(() -> server.team(11).getAsJsonArray("participants").size() == 2);
        assertEquals("[\"Tom\",\"Mia\"]", server.team(11).getAsJsonArray("participants").toString());
    }

    // ---- A8 ----

    @Test
    public void aChosenEventOfTheListIsLoaded() {
        EasyEventSelection sel = selection().get();
        sel.findViewById(R.id.event_start).performClick();
        Events events = follow(sel, Events.class);
        // The list holds the two seeded events, and index 1 is the second row.
        ListView list = rows(events);
        assertTrue(screen(events).contains("City Rally") && screen(events).contains("Harbour Quiz"));
        list.getChildAt(1).performClick();
        Player player = follow(events, Player.class);
        waitFor(() -> "Harbour Quiz".equals(event()));
        // The second row's event is stored as the selected event with id 2.
        assertEquals(2, (int) SettingsPreference.getSelectedEvent());
        dialog(R.string.event_changed).dismiss();
        // choosing the same event again keeps it, also after the notice of unsent requests
        player.findViewById(R.id.home_menu_events).performClick();
        rows(follow(player, Events.class)).getChildAt(1).performClick();
        // The notice about unsent requests does not always appear, so its positive button is
        // pressed only while it is showing.
        if (ShadowAlertDialog.getLatestAlertDialog().isShowing())
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Harbour Quiz", event());
    }

    @Test
    public void eventsOpenedLoggedOutListTheEventsAfterTheLogin() {
        Player player = startPlayer();
        follow(player, EasyLogin.class);
        // With no one logged in, the events entry opens a screen that asks for a login in an
        // alert; once the login is done, the list fills with both events.
        player.findViewById(R.id.home_menu_events).performClick();
        Events events = follow(player, Events.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.login_email)).setText("ben@demo.example");
        ((EditText) d.findViewById(R.id.login_pw)).setText("ben123");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, rows(events).getAdapter().getCount());
    }

    // ---- A9 ----

    @Test
    public void scanningAnEventCodeEntersTheEvent() {
        ActivityController<EasyEventSelection> sel = selection();
        sel.get().findViewById(R.id.event_scan).performClick();
        // The scanned link carries the event's id 2 and its code; after entering the event, the
        // selection screen finishes.
        scan(sel, "http://games.example/e/2/d/DOCKS2026");
        follow(sel.get(), Player.class);
        waitFor(() -> "Harbour Quiz".equals(event()));
        assertTrue(sel.get().isFinishing());
    }

    @Test
    public void aLinkGivenToPlayerEntersItsEventAfterTheLogin() {
        // The link arrives as the VIEW intent that launches Player, and it is acted on only after
        // the login that the app asks for first.
        Player start = launch(Player.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tabgame://games.example/e/2/d/DOCKS2026")));
        Player home = follow(login(start, "anna"), Player.class);
        waitFor(() -> "Harbour Quiz".equals(event()));
        // the server made anna a team of the event
        assertNotNull(server.teamOf(SettingsPreference.getToken(), 2));
        waitFor(() -> home.findViewById(R.id.home_menu_emergency).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAccountCodeScannedOnTheEventListLogsItsPlayerIn() {
        EasyEventSelection sel = selection().get();
        sel.findViewById(R.id.event_start).performClick();
        ActivityController<Events> events = open(sel, Events.class);
        rows(events.get());
        events.get().findViewById(R.id.header_qr).performClick();
        // An account code scanned from the header of the list logs in another account; the home
        // screen then shows that account's username.
        scan(events, "Ml9hdXRvTG9naW5fY2FybGE=");
        Player home = follow(events.get(), Player.class);
        waitFor(() -> "Harbour Quiz".equals(event()));
        assertEquals("carla", PersonPreference.getInstance().getPersonResponse(home).getUsername());
    }

    @Test
    public void aDemoCodeRegistersAnAnonymousPlayerForItsEvent() {
        ActivityController<EasyEventSelection> sel = selection();
        sel.get().findViewById(R.id.event_scan).performClick();
        scan(sel, "tabgame://games.example/e/2/d/Ml9hdXRvTG9naW4=");
        // A demo code asks for a team name before anything else, and this answer becomes the
        // anonymous team's name.
        answer(R.string.demo_question, "Pirates", DialogInterface.BUTTON_POSITIVE);
        follow(sel.get(), Player.class);
        waitFor(() -> "Harbour Quiz".equals(event()));
        // The demo player is stored under the test token, which must be non-empty and must be
        // registered with the server for event 2.
        assertFalse(SettingsPreference.getTestToken().isEmpty());
        assertNotNull(server.teamOf(SettingsPreference.getTestToken(), 2));
    }

    @Test
    public void anUnknownCodeIsReportedAndTheScreenStays() {
        ActivityController<EasyEventSelection> sel = selection();
        sel.get().findViewById(R.id.event_scan).performClick();
        scan(sel, "NOSUCHCODE");
        // An unreadable code only raises this alert; the selection screen stays open and no event
        // is stored.
        dialog(R.string.error_code_unknown_qr);
        assertFalse(sel.get().isFinishing());
        assertNull(event());
    }

    // ---- A10 ----

    @Test
    public void theMainEventOpensTheHomeMenu() {
        Player home = home();
        assertEquals("City Rally", event());
        // Each label is matched with a trailing newline, so it has to end a line of the screen
        // text rather than occur somewhere inside a longer one.
        for (String entry : new String[]{"Photo", "Emergency", "Pack & go", "Operator", "Chat"}) assertTrue(entry, screen(home).contains(entry + "\n"));
    }

    // ---- A11 ----

    @Test
    public void theProfileShowsSavesAndMarksAMissingName() {
        Player home = home();
        home.findViewById(R.id.home_menu_profile).performClick();
        Profile profile = follow(home, Profile.class);
        EditText city = profile.findViewById(R.id.profile_city), name = profile.findViewById(R.id.profile_username);
        // The form fills asynchronously, so the stored city showing up is awaited before the whole
        // text is compared.
        waitFor(() -> city.getText().toString().equals("Berlin"));
        assertTrue(screen(profile).contains("ben@demo.example\nben\nBen\nKraft\nAhornstrasse\n12\n10117\nBerlin"));
        city.setText("Hamburg");
        profile.findViewById(R.id.profile_save).performClick();
        dialog(R.string.profile_sent_ok);
        // The account edited here sits at index 1 of the server's accounts array.
        assertEquals("Hamburg", server.data.getAsJsonArray("accounts").get(1).getAsJsonObject().get("city").getAsString());
        name.setText(" ");
        profile.findViewById(R.id.profile_save).performClick();
        // A name made only of a space counts as missing: the save is refused and the field shows
        // the required error.
        waitFor(() -> name.getError() != null);
        assertEquals(profile.getString(R.string.error_code_required), name.getError().toString());
        profile.findViewById(R.id.profile_delete_mail).performClick();
        // The mail button starts a chooser, so the SENDTO intent is read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        profile.findViewById(R.id.profile_impressum).performClick();
        // getNextStartedActivity consumes the intent it returns, so each check reads only the
        // screen started by the click just before it.
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.profile_licenses).performClick();
        assertEquals(Licenses.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- A12 ----

    @Test
    public void theBriefingShowsTheEventAndTeamAndRenamesTheTeam() {
        EasyLogin login = login(startPlayer(), "anna");
        // The neutral button postpones the team name and leaves the server's default name in
        // place.
        answer(R.string.team_name_dialog_message, "", DialogInterface.BUTTON_NEUTRAL);
        EasyEventSelection sel = follow(login, EasyEventSelection.class);
        sel.findViewById(R.id.event_main).performClick();
        Player home = follow(sel, Player.class);
        // "later" again, and no members
        answer(R.string.team_name_dialog_message, "", DialogInterface.BUTTON_NEUTRAL);
        answer(R.string.team_participants_name_dialog_message, "", DialogInterface.BUTTON_NEUTRAL);
        home.findViewById(R.id.buttonInfo).performClick();
        ActivityController<BriefingScreen> b = open(home, BriefingScreen.class);
        TextView team = b.get().findViewById(R.id.briefing_team_name);
        waitFor(() -> team.getText().length() > 0);
        // The team's default name, its place and its points come from the server's team data,
        // while start and end are the event's dates in the local format.
        assertTrue(screen(b.get()).contains("City Rally\nStart\nJan 1, 2020, 12:00 AM\nEnd\nDec 31, 2099, 11:59 PM\nTeam\nAnna's Team\nPlace\n4\nPoints\n0"));
        team.performClick();
        answer(R.string.team_name_dialog_message, "Owls", DialogInterface.BUTTON_POSITIVE);
        // The rename is queued while offline, and the waitFor holds until the queue has at least
        // one request waiting.
        waitFor(() -> JsonClientQueue.getInstance().getRequestsCount() > 0);
        b.get().findViewById(R.id.briefing_title).performLongClick();
        // The regex accepts either form: for example one waiting request reads "1 Solution trial
        // is not synchronized".
        assertTrue(latestMessage(), latestMessage().matches("(?s)\\d Solution trials? (is|are) not synchronized.*"));
        online();
        waitFor(() -> "Owls".equals(server.team(11).get("name").getAsString()) && JsonClientQueue.getInstance().getRequestsCount() == 0);
        // Pausing and resuming makes the screen read the team again, and after the sync the new
        // name shows.
        b.pause().resume();
        waitFor(() -> team.getText().toString().equals("Owls"));
        b.get().findViewById(R.id.briefing_title).performLongClick();
        assertTrue(latestMessage(), latestMessage().startsWith("All Solution trials are synchronized"));
    }

    // ---- A13 ----

    @Test
    public void theStaticPagesLoadTheirFiles() throws Exception {
        Player home = home();
        home.findViewById(R.id.home_menu_imprint).performClick();
        Imprint imprint = follow(home, Imprint.class);
        WebView web = imprint.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/imprint.html", shadowOf(web).getLastLoadedUrl());
        // the imprint's link to the privacy policy
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, imprint.getString(R.string.privacy_policy_file_name)));
        PrivacyPolicy policy = follow(imprint, PrivacyPolicy.class);
        assertEquals(imprint.getString(R.string.privacy_policy_file_name), shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());
        for (Class<? extends BaseWebviewActivity> page : java.util.Arrays.asList(Licenses.class, Tutorial.class)) {
            String url = shadowOf((WebView) launch(page, new Intent()).findViewById(R.id.web_view)).getLastLoadedUrl();
            RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
    }

    // ---- A14 ----

    @Test
    public void theEmergencyPictureIsShown() {
        Player home = home();
        home.findViewById(R.id.home_menu_emergency).performClick();
        ImageScreen screen = follow(home, ImageScreen.class);
        ImageView image = screen.findViewById(R.id.quest_item_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The pager holds a single page, since the event provides one emergency picture.
        assertEquals(1, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
    }

    // ---- A15 ----

    @Test
    public void packAndGoUnpacksTheEventsOfflineData() {
        Player home = home();
        home.findViewById(R.id.home_menu_packandgo).performClick();
        File picture = new File(StorageUtil.getPrivateDir(false), "caltelin/picture/event/emergency.png");
        // Both the unpacked picture and the stored flag for the offline-data archive are awaited,
        // since unpacking runs in the background.
        waitFor(() -> picture.exists() && SettingsPreference.filesDownloadCorrect(SettingsPreference.FILES_OFFLINE_DATA_ZIP));
        assertTrue(new File(StorageUtil.getPrivateDir(false), "caltelin/picture/raetsel/wp101.png").exists());
    }

    @Test
    public void packAndGoReportsAFileItCannotUnpack() {
        Player home = home();
        // a folder stands where the archive's emergency picture is to be written
        assertTrue(new File(StorageUtil.getPrivateDir(false), "caltelin/picture/event/emergency.png").mkdirs());
        home.findViewById(R.id.home_menu_packandgo).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.getString(R.string.an_error_occured)
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // After the failed unpack, the archive's flag does not record a correct download.
        assertFalse(SettingsPreference.filesDownloadCorrect(SettingsPreference.FILES_OFFLINE_DATA_ZIP));
    }

    // ---- A16 ----

    @Test
    public void aNewLanguageRestartsPlayer() {
        Player home = home();
        home.findViewById(R.id.home_menu_language).performClick();
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> {
            // The language menu is told apart from other alerts by its list view.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) shown[0] = (AlertDialog) d;
            return shown[0] != null;
        });
        AlertDialog menu = shown[0];
        // the language in use is not offered
        assertEquals(5, menu.getListView().getAdapter().getCount());
        assertEquals("Deutsch", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        idle();
        assertEquals("de", SettingsPreference.getSelectedLanguage());
        // Choosing a language stores its code and finishes Player, which then starts a fresh
        // Player that has to build its menu again.
        assertTrue(home.isFinishing());
        Player again = follow(home, Player.class);
        waitFor(() -> again.findViewById(R.id.home_menu_emergency).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theExitDialogClosesTheApp() {
        Player home = home();
        home.onBackPressed();
        // Pressing back does not leave at once; it asks first, and only the positive answer
        // finishes the screen.
        dialog(R.string.dialog_exit_really).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void decliningThePrivacyPolicyClosesTheApp() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        policy(login, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
        // Declining closes the login screen and also the Player it returns to, and the stored
        // privacy key stays 0.
        assertTrue(follow(login, Player.class).isFinishing());
        assertEquals(0, SettingsPreference.getPrivacyPolicyKey());
    }

    // ---- A17 ----

    @Test
    public void aGalleryPhotoIsUploaded() throws Exception {
        Player home = home();
        // The photo is taken through the capture intent and is reported as saved to the gallery
        // before any upload happens.
        capture(home, R.id.home_menu_foto, TakePhoto.class, PhotoCaptureActivity.class, MediaStore.ACTION_IMAGE_CAPTURE);
        dialog(R.string.photoupload_successful_gallery);
        // files go out on a fast connection only
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to a connected Wi-Fi network before going online, so that the
        // queue treats the connection as fast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        online();
        waitFor(() -> server.uploads.size() == 1);
        // The upload is marked with "0" as not being a solution image, and the file stored under
        // its name must hold some bytes.
        assertEquals("0", server.uploads.get(0).get("isSolutionImage").getAsString());
        assertTrue(server.uploadedFiles.get(server.uploads.get(0).get("filename").getAsString()).length > 0);
    }

}
