/*
 * Tests that play each quest type end to end: start with a stored login token, pick an event, open
 * a quest from the quest list, check in by GPS fix, QR scan, password or button, answer in the
 * solution dialog and then check what the server recorded. The helpers share the Robolectric main
 * looper and ShadowDialog's list of shown dialogs, so new dialogs are found by comparing that list
 * before and after a tap and alerts are dismissed once checked. Each test calls online() or
 * network() before waiting on the server records, and offlineQueue shows that without a network
 * nothing reaches the server.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.caltelin.tabgame.activities.ConfirmPhotoSolutionUpload;
import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.views.links.LinkLayoutTag;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P10-P19: solving quests as a player, from the quest list through the queue to the server. */
@Config(qualifiers = "h2000dp")
public class SolveTest extends AppTest {

    @Before
    public void location() {
        // Runs before every test, ahead of quest(), so the location setup is in place before
        // checkIn simulates a fix.
        locationService();
    }

    /** Ben's home menu in the main event, or in his second one (waypoints 2xx) chosen from the event list; → QuestList → the row → Quest. */
    private Quest quest(int waypointId) {
        // A saved login token skips the login screen, so startup leads straight to
        // EasyEventSelection; commit() writes it before Player starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("person-settings", 0).edit()
                .putString("loginToken", server.tokenFor("ben@demo.example")).commit();
        EasyEventSelection sel = follow(startPlayer(), EasyEventSelection.class);
        Activity chooser = sel;
        // Ids above 200 belong to the second event, which is picked from the event list by its
        // title rather than through the main-event button.
        if (waypointId > 200) {
            sel.findViewById(R.id.event_start).performClick();
            Events events = follow(sel, Events.class);
            ListView lv = events.findViewById(R.id.events_listview);
            // Waits for more than one row, so the list has loaded past a single entry before the
            // titles are searched.
            waitFor(() -> lv.getChildCount() > 1);
            for (int i = 0; i < lv.getChildCount(); i++)
                if (((TextView) lv.getChildAt(i).findViewById(R.id.eventlist_item_title)).getText().toString().equals("Harbour Quiz"))
                    lv.getChildAt(i).performClick();
            // Player is then started from Events, not from the selection screen, so it must be
            // followed from there.
            chooser = events;
        } else {
            sel.findViewById(R.id.event_main).performClick();
        }
        Player home = follow(chooser, Player.class);
        waitFor(() -> home.findViewById(R.id.buttonQuestList).isShown());
        home.findViewById(R.id.buttonQuestList).performClick();
        QuestList list = follow(home, QuestList.class);
        // Quest rows are found by their LinkLayoutTag anywhere in the window, because they may sit
        // nested inside other layouts.
        waitFor(() -> row(list.getWindow().getDecorView(), waypointId) != null);
        row(list.getWindow().getDecorView(), waypointId).performClick();
        return follow(list, Quest.class);
    }

    /**
     * Depth-first, pre-order search; returns the first matching view, or null if no view in the
     * tree carries that waypoint id.
     */
    private static View row(View v, int waypointId) {
        if (v.getTag() instanceof LinkLayoutTag && ((LinkLayoutTag) v.getTag()).getWaypointId() == waypointId) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), waypointId);
            if (r != null) return r;
        }
        return null;
    }

    private static WaypointDB wp(int id) {
        // Reads the app's live waypoint list, so lambdas calling wp(id) see updates as they
        // happen.
        return TGWaypointList.getInstance().getById(id);
    }

    /** Stands at the waypoint (GPS) and checks in with the quest's button. */
    private static void checkIn(Quest quest, int id) {
        WaypointDB wp = wp(id);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(wp.getMap_lat());
        l.setLongitude(wp.getMap_lon());
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // the location client takes a fix every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Set after the 6 s idle so the fix's elapsed time matches the advanced clock and is not
        // already old when it arrives.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Checking in is only attempted once the app has computed a distance under 10 m from the
        // simulated fix.
        waitFor(() -> wp(id).getDistance() != null && wp(id).getDistance() < 10);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // The check-in completes asynchronously, so the flag on the waypoint is polled.
        waitFor(() -> wp(id).isCheckedIn());
    }

    private static void online() {
        // Only announces a connectivity change, which lets the request queue try to send; the
        // network state itself is unchanged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Taps the quest's button and gives the answer dialog. */
    private static AlertDialog answerDialog(Quest quest) {
        // Copies the dialogs shown so far, because older dialogs stay in ShadowDialog's list and
        // must not be taken for the new one.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // A one-element array lets the lambda hand its result back, since lambdas cannot assign
        // locals.
        AlertDialog[] d = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs())
                if (!before.contains(x) && x.isShowing() && x.findViewById(R.id.solution_message) != null
                        && x.getWindow().getDecorView().isLaidOut()) d[0] = (AlertDialog) x;
            // The dialog must also be showing and laid out, so its views can be clicked right
            // away.
            return d[0] != null;
        });
        return d[0];
    }

    private static String msg(Dialog d) {
        return ((TextView) d.findViewById(R.id.solution_message)).getText().toString();
    }

    private static View item(Dialog d, int row) {
        // The index counts laid-out children of the RecyclerView, not adapter positions.
        return ((RecyclerView) d.findViewById(R.id.solution_list)).getChildAt(row);
    }

    /** Presses OK in the answer dialog; the feedback alert must follow. */
    private static void submit(AlertDialog d, String feedback) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectAlert(feedback);
    }

    /** Waits for the alert ("title | message") to show, then closes the alerts. */
    private static void expectAlert(String expected) {
        try {
            // On timeout waitFor throws; rerunning the check as assertEquals turns that into a
            // message listing the alerts actually shown.
            waitFor(() -> alerts().contains(expected));
        } catch (AssertionError e) {
            assertEquals(expected, alerts().toString());
        }
        // ProgressDialog is a subclass of AlertDialog, so it is excluded here and in alerts() and
        // only real alerts are dismissed.
        for (Dialog a : ShadowDialog.getShownDialogs()) if (a instanceof AlertDialog && !(a instanceof ProgressDialog)) a.dismiss();
    }

    private static List<String> alerts() {
        List<String> texts = new ArrayList<>();
        for (Dialog a : ShadowDialog.getShownDialogs())
            if (a.isShowing() && a instanceof AlertDialog && !(a instanceof ProgressDialog))
                texts.add(shadowOf((AlertDialog) a).getTitle() + " | " + shadowOf((AlertDialog) a).getMessage());
        return texts;
    }

    /** Runs the scan the activity started (ScanQRCode wrapping ARActivity), the camera seeing the code. */
    private static void scan(Activity from, String code) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents started before the
        // scan are consumed and skipped until ScanQRCode appears.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(ScanQRCode.class.getName()));
        ScanQRCode scan = launch(ScanQRCode.class, next[0]);
        ARActivity ar = follow(scan, ARActivity.class);
        seeCode(ar, code);
        waitFor(ar::isFinishing);
        // Backing out in reverse order delivers each activity's result to the one that started it.
        back(ar, scan);
        back(scan, from);
    }

    /** Switches the device to the network (null: none) and tells the app, as the system does. */
    private static void network(Integer type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type clears the active network; otherwise a connected network of the given type
        // and subtype is set.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
        online();
        // Idling the main looper lets the app's receivers react before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the photo or video the quest asks for, which the solve controller confirms with ConfirmPhotoSolutionUpload. */
    private static <T extends Activity, C extends Activity> void capture(Quest quest, Class<T> take, Class<C> captureScreen, String action) throws Exception {
        // Calls the inherited overload that also takes the id of the button to tap.
        capture(quest, R.id.quest_checkin_button, take, captureScreen, action);
        // Backing out of the confirm screen returns its result to the quest.
        ConfirmPhotoSolutionUpload confirm = follow(quest, ConfirmPhotoSolutionUpload.class);
        back(confirm, quest);
    }

    private static void idle(long ms) {
        // Waits on wall-clock time rather than looper time, giving background senders a real half
        // second; used before asserting nothing was sent.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JsonObject last(List<JsonObject> records) {
        // Throws if the list is empty, so callers wait for the expected count first.
        return records.get(records.size() - 1);
    }

    // ---- P10-P18: one test per job ----

    @Test
    public void textQuest() {
        Quest quest = quest(101);
        checkIn(quest, 101);
        assertEquals("Solve", text(quest, R.id.quest_checkin_text));
        AlertDialog d = answerDialog(quest);
        EditText answer = d.findViewById(R.id.solution_text);
        // Whitespace alone counts as no answer and keeps OK disabled.
        answer.setText("  ");
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        answer.setText("Arc");
        // A wrong answer uses one of the three tries, leaving 2.
        submit(d, "Wrong answer | You have 2 tries left.");
        d = answerDialog(quest);
        ((EditText) d.findViewById(R.id.solution_text)).setText(" brandenburg gate ");
        submit(d, "Correct! | ");
        assertEquals("Solved", text(quest, R.id.quest_checkin_text));
        // the next waypoint (password check-in) has an open quest: any answer counts
        quest.findViewById(R.id.quest_next).performClick();
        waitFor(() -> text(quest, R.id.quest_name).startsWith("Open quest"));
        // This waypoint checks in by password: the tap opens a code prompt instead of needing a
        // GPS fix.
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> alerts().contains(" | Enter the code of this spot."));
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("sesame");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> wp(102).isCheckedIn());
        d = answerDialog(quest);
        ((EditText) d.findViewById(R.id.solution_text)).setText("A quadriga");
        submit(d, "Correct! | ");
        online();
        // Three solves are expected: the wrong "Arc", the correct gate answer and the open-quest
        // answer.
        waitFor(() -> server.solves.size() == 3);
        assertEquals("Arc", server.solves.get(0).get("lsgwort").getAsString());
        assertTrue(server.solves.get(1).get("correct").getAsBoolean());
        assertEquals("A quadriga", last(server.solves).get("lsgwort").getAsString());
        // The two correct answers raise team 12 from the 120 points it keeps in
        // wrongAnswersUseUpTheTries to 140.
        assertEquals(140, server.team(12).get("points").getAsInt());
    }

    @Test
    public void multipleChoiceQuest() {
        Quest quest = quest(103);
        // Here the check-in button starts a QR scan, and seeing the code "wp_103" checks the team
        // in.
        quest.findViewById(R.id.quest_checkin_button).performClick();
        scan(quest, "wp_103");
        waitFor(() -> wp(103).isCheckedIn());
        AlertDialog d = answerDialog(quest);
        // OK stays disabled until at least one choice is ticked.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Rows 0 and 2 are sent as lsgwort and lsgwort_2, shown by the assertions on "Spree" and
        // "Havel".
        item(d, 0).findViewById(R.id.row_checkbox).performClick();
        item(d, 2).findViewById(R.id.row_checkbox).performClick();
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        submit(d, "Correct! | ");
        online();
        waitFor(() -> server.solves.size() == 1);
        assertEquals("Spree", server.solves.get(0).get("lsgwort").getAsString());
        assertEquals("Havel", server.solves.get(0).get("lsgwort_2").getAsString());
        assertTrue(server.solves.get(0).get("correct").getAsBoolean());
    }

    @Test
    public void votingQuests() {
        Quest quest = quest(106);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> wp(106).isCheckedIn());
        AlertDialog d = answerDialog(quest);
        // no star given: the player is asked first (and cancels)
        submit(d, " | You have not given any stars. Send anyway?");
        ((RatingBar) item(d, 0).findViewById(R.id.row_rating_bar)).setRating(4);
        ((RatingBar) item(d, 1).findViewById(R.id.row_rating_bar)).setRating(2);
        submit(d, "Thank you for your vote! | ");
        assertEquals("Voted", text(quest, R.id.quest_checkin_text));
        // the next waypoints: thumbs (108), then a written vote (109)
        quest.findViewById(R.id.quest_next).performClick();
        waitFor(() -> text(quest, R.id.quest_name).startsWith("Vote (thumbs)"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> wp(108).isCheckedIn());
        d = answerDialog(quest);
        // every row needs its thumb: up for the first, up and then down for the second
        assertEquals("2 votes are still to give.", msg(d));
        item(d, 0).findViewById(R.id.row_thumb_view).performClick();
        assertEquals("1 vote is still to give.", msg(d));
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Two taps on the same thumb go from up to down, which is sent as "Music(-1)".
        item(d, 1).findViewById(R.id.row_thumb_view).performClick();
        item(d, 1).findViewById(R.id.row_thumb_view).performClick();
        submit(d, "Thank you for your vote! | ");
        quest.findViewById(R.id.quest_next).performClick();
        waitFor(() -> text(quest, R.id.quest_name).startsWith("Vote (text)"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> wp(109).isCheckedIn());
        d = answerDialog(quest);
        ((EditText) d.findViewById(R.id.solution_text)).setText("More benches");
        submit(d, "Thank you for your vote! | ");
        online();
        waitFor(() -> server.solves.size() == 3);
        assertEquals("[Route(4/5), Quests(2/5)]", answers(server.solves.get(0)));
        assertEquals("[Lunch(1), Music(-1)]", answers(server.solves.get(1)));
        assertEquals("[More benches]", answers(server.solves.get(2)));
    }

    private static String answers(JsonObject solve) {
        List<String> a = new ArrayList<>();
        // lsgwortCount gives the number of answer fields; the first is named "lsgwort", later ones
        // "lsgwort_k", so a count of 2 reads lsgwort and lsgwort_2.
        for (int k = 1; k <= solve.get("lsgwortCount").getAsInt(); k++) a.add(solve.get(k == 1 ? "lsgwort" : "lsgwort_" + k).getAsString());
        return a.toString();
    }

    @Test
    public void qrQuest() {
        Quest quest = quest(112);
        checkIn(quest, 112);
        // the scan shows the code the camera sees; the player answers with it
        quest.findViewById(R.id.quest_qr).performClick();
        scan(quest, "TREASURE-112");
        // The scanned code comes back as an alert with an empty title, before the player types it
        // as the answer.
        expectAlert(" | TREASURE-112");
        AlertDialog d = answerDialog(quest);
        ((EditText) d.findViewById(R.id.solution_text)).setText("TREASURE-112");
        submit(d, "Correct! | ");
        online();
        waitFor(() -> server.solves.size() == 1);
        assertTrue(server.solves.get(0).get("correct").getAsBoolean());
    }

    @Test
    public void photoQuest() throws Exception {
        Quest quest = quest(110);
        checkIn(quest, 110);
        capture(quest, TakePhoto.class, PhotoCaptureActivity.class, MediaStore.ACTION_IMAGE_CAPTURE);
        expectAlert("The photo was sent. | ");
        assertEquals("Solved", text(quest, R.id.quest_checkin_text));
        // The upload waits for a network; the quest already shows as solved locally before it.
        network(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> server.uploads.size() == 1);
        JsonObject upload = server.uploads.get(0);
        assertEquals("appfileupload/upload", upload.get("usecase").getAsString());
        assertEquals("110", upload.get("waypointID").getAsString());
        byte[] jpeg = server.uploadedFiles.get(upload.get("filename").getAsString());
        // A JPEG starts with the bytes FF D8, so this checks that a real image was uploaded.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // The solve's answer is the uploaded file's name, which ties the solve to the upload.
        assertEquals(upload.get("filename").getAsString(), server.solves.get(0).get("lsgwort").getAsString());
    }

    @Test
    public void videoQuest() throws Exception {
        Quest quest = quest(111);
        checkIn(quest, 111);
        capture(quest, TakeVideo.class, VideoCaptureActivity.class, MediaStore.ACTION_VIDEO_CAPTURE);
        expectAlert("The video was sent. | ");
        network(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> server.uploads.size() == 1);
        assertEquals("appfileupload/uploadvideo", server.uploads.get(0).get("usecase").getAsString());
        assertEquals("111", server.uploads.get(0).get("waypointID").getAsString());
        assertTrue(server.uploads.get(0).get("filename").getAsString().endsWith(".mp4"));
    }

    @Test
    public void passWaypointWithoutQuest() {
        Quest quest = quest(202);
        checkIn(quest, 202);
        // A waypoint without a quest offers "Pass" after check-in, and tapping it marks the
        // waypoint solved.
        assertEquals("Pass", text(quest, R.id.quest_checkin_text));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals("Solved"));
        online();
        waitFor(() -> server.solves.size() == 1);
        assertEquals("202", server.solves.get(0).get("waypointID").getAsString());
        // Status 3 is solved, and team 21 of the second event gets the waypoint's 20 points.
        assertEquals(3, server.solves.get(0).get("status").getAsInt());
        assertEquals(20, server.team(21).get("points").getAsInt());
    }

    @Test
    public void answerTimeLimit() {
        // the gate's text quest (3 tries) is to be answered within 60 s of the check-in
        server.event(1).getAsJsonArray("waypoints").get(0).getAsJsonObject().addProperty("answer_time_limit", 60);
        Quest quest = quest(101);
        checkIn(quest, 101);
        assertTrue(quest.findViewById(R.id.quest_seek_bar_view).isShown());
        AlertDialog d = answerDialog(quest);
        ((EditText) d.findViewById(R.id.solution_text)).setText("Arc");
        // 60 s pass without OK: what was typed is sent, and the quest is failed, at the server too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        expectAlert("Wrong answer | The correct answer was:\n\n\rBrandenburg Gate\n\rBrandenburger Tor");
        assertFalse(d.isShowing());
        assertFalse(quest.findViewById(R.id.quest_seek_bar_view).isShown());
        assertEquals("Failed", text(quest, R.id.quest_checkin_text));
        online();
        waitFor(() -> server.solves.size() == 1);
        assertEquals("[Arc]", answers(server.solves.get(0)));
        // Status 4 marks the quest as failed at the server.
        assertEquals(4, server.solves.get(0).get("status").getAsInt());
    }

    // ---- P19 and the rules ----

    @Test
    public void offlineQueue() throws Exception {
        Quest quest = quest(110);
        // With no network from before the check-in, everything is queued locally.
        network(null, 0);
        checkIn(quest, 110);
        capture(quest, TakePhoto.class, PhotoCaptureActivity.class, MediaStore.ACTION_IMAGE_CAPTURE);
        expectAlert("The photo was sent. | ");
        assertEquals("Solved", text(quest, R.id.quest_checkin_text));
        idle(500);
        // After half a second offline, neither check-in, solve nor upload has reached the server.
        assertTrue(server.checkins.isEmpty() && server.solves.isEmpty() && server.uploads.isEmpty());
        // a slow network: check-in and answer go, in that order; the photo waits for a fast one
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        waitFor(() -> server.solves.size() == 1);
        assertEquals(1, server.checkins.size());
        // The photo solve reaches the server with status 3 over the slow network.
        assertEquals(3, server.solves.get(0).get("status").getAsInt());
        idle(500);
        // Half a second later the photo is still held back on the slow network.
        assertTrue(server.uploads.isEmpty());
        network(null, 0);
        network(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> server.uploads.size() == 1);
        assertEquals("110", server.uploads.get(0).get("waypointID").getAsString());
        // At the end nothing is left in the app's request queue.
        waitFor(() -> JsonClientQueue.getInstance().getRequestsCount() == 0);
    }

    @Test
    public void wrongAnswersUseUpTheTries() {
        Quest quest = quest(101);
        checkIn(quest, 101);
        // One feedback text per try: 2 left, 1 left, then the correct answer is revealed.
        String[] feedback = {"Wrong answer | You have 2 tries left.", "Wrong answer | You have 1 try left.",
                "Wrong answer | The correct answer was:\n\n\rBrandenburg Gate\n\rBrandenburger Tor"};
        for (String expected : feedback) {
            AlertDialog d = answerDialog(quest);
            ((EditText) d.findViewById(R.id.solution_text)).setText("Arc");
            submit(d, expected);
        }
        assertEquals("Failed", text(quest, R.id.quest_checkin_text));
        online();
        waitFor(() -> server.solves.size() == 3);
        assertEquals(4, last(server.solves).get("status").getAsInt());
        // A failed quest gives no points, so the team stays at 120.
        assertEquals(120, server.team(12).get("points").getAsInt());
    }

    @Test
    public void queueDropsOrRetriesOnServerErrors() {
        Quest quest = quest(101);
        checkIn(quest, 101);
        AlertDialog d = answerDialog(quest);
        ((EditText) d.findViewById(R.id.solution_text)).setText("Brandenburg Gate");
        submit(d, "Correct! | ");
        // meanwhile a teammate solved the quest, and the event is paused for a moment
        synchronized (server) {
            server.team(12).add("progress", JsonParser.parseString("{'101': {'status': 3, 'tries': 0}}"));
            // While the event is inactive the server refuses requests, which puts the queue's
            // retry handling to the test.
            server.event(1).addProperty("active", false);
        }
        online();
        // The event is reactivated only after at least one request has been refused.
        waitFor(() -> !server.rejected.isEmpty());
        synchronized (server) {
            server.event(1).addProperty("active", true);
        }
        waitFor(() -> JsonClientQueue.getInstance().getRequestsCount() == 0);
        // the refused check-in was tried again until it went through; the answer that can never
        // go through was dropped after one try
        assertEquals(1, server.checkins.size());
        assertTrue(server.solves.isEmpty());
        // Exactly one refusal is for playing the already solved quest again.
        assertEquals(1, server.rejected.stream().filter(r -> r.toString().contains("cant_play_again")).count());
    }
}
