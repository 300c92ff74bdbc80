/*
 * Tests the app's AR flows under Robolectric: checking in and solving quests by scanning image
 * targets, keeping the AR content in step with the loaded waypoints, and the SDK's Java side that
 * its native engine calls. Most tests start from questList, which logs Ben in and opens the
 * waypoint list, and from quest, which opens one row. openScan follows the ScanAR → ARActivity
 * chain and feeds a target through seeTarget. scan then hands each result back up that chain. The
 * scanAR field is written by openScan and read by scan, so scan only works right after openScan
 * for the same flow.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.caltelin.tabgame.views.links.LinkLayoutTag;
import com.ixtanix.android.vdarsdk.VDARDownload;
import com.ixtanix.android.vdarsdk.VDARHTMLAnnotation;
import com.ixtanix.android.vdarsdk.VDARModalWebView;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.VDARSpeechRecAnnotation;
import com.ixtanix.android.vdarsdk.VDARWebView;
import com.ixtanix.android.vdarsdk.VDARFacebookShareActivity;
import com.ixtanix.android.vdarsdk.audio.AudioPlayerActivity;
import com.ixtanix.android.vdarsdk.jni.VDARHTMLAnnotationInternal;
import com.ixtanix.android.vdarsdk.jni.VDARSpeechRecAnnotationInternal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AR jobs P7, P14, B5, R1–R6: the AR view is handed what the licensed engine would recognise (AppTest.seeTarget). */
@Config(qualifiers = "h2000dp")
public class ARTest extends AppTest {

    @Before
    public void location() {
        locationService();
    }

    /** Ben, logged in before, starts the app, picks the main event and opens the waypoint list (all rows laid out on the tall screen). */
    private QuestList questList() {
        // Seeds Ben's login token and plays the main event, so no login screen appears on the way
        // to the list.
        Player home = benAtHome();
        home.findViewById(R.id.buttonQuestList).performClick();
        QuestList list = follow(home, QuestList.class);
        // A row tagged with LinkLayoutTag only appears once the list has been filled from the
        // event's waypoints.
        waitFor(() -> find(list.getWindow().getDecorView(), v -> v.getTag() instanceof LinkLayoutTag) != null);
        // control sends the connectivity broadcast only when the first screen is built; sending it
        // again lets receivers registered by later screens see the network.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return list;
    }

    /** The list row of the waypoint opens its Quest. */
    private static Quest quest(QuestList list, int waypointId) {
        // If no row has that waypoint id, find returns null and the click throws a
        // NullPointerException, so the id must belong to a visible, loaded waypoint.
        find(list.getWindow().getDecorView(), v -> v.getTag() instanceof LinkLayoutTag
                && ((LinkLayoutTag) v.getTag()).getWaypointId() == waypointId).performClick();
        return follow(list, Quest.class);
    }

    /**
     * Depth-first search in pre-order: the view itself is tested before its children, children in
     * index order, and the first match wins; null when nothing matches.
     */
    private static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Holds the ScanAR that the latest openScan started, so that scan can pass its result on to
     * the activity that opened it.
     */
    private ScanAR scanAR;

    /** Opens the AR scan the activity started (ScanAR wrapping ARActivity), which is handed the target. */
    private ARActivity openScan(Activity from, String target) {
        scanAR = follow(from, ScanAR.class);
        ARActivity ar = follow(scanAR, ARActivity.class);
        // Runs one second of main-looper work so the AR view's startup messages have run before
        // the target is handed over.
        idle(1);
        // seeTarget does nothing for a target the SDK has in its ignored set, so in that case the
        // AR view stays open; the rule tests check exactly that through isFinishing.
        seeTarget(ar, target);
        return ar;
    }

    /** Scans the target and hands the results back down the chain ARActivity → ScanAR → the activity. */
    private void scan(Activity from, String target) {
        ARActivity ar = openScan(from, target);
        // A recognised target must finish the AR view at once; otherwise there is no result to
        // pass on.
        assertTrue(ar.isFinishing());
        // Robolectric delivers no activity results by itself. ScanAR must get the AR view's result
        // first, because only then does it finish and set its own result for the next step.
        shadowOf(scanAR).receiveResult(ar.getIntent(), shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
        assertTrue(scanAR.isFinishing());
        shadowOf(from).receiveResult(scanAR.getIntent(), shadowOf(scanAR).getResultCode(), shadowOf(scanAR).getResultIntent());
    }

    /** Adds an AR check-in waypoint (target "ar_target_" + id) to the main event on the server. */
    private void addARWaypoint(int id, boolean hidden) {
        // For id 115 the two numbered fields get 15 and the target is "ar_target_115"; hidden is
        // written into "hide". The list only shows the waypoint if this runs before questList
        // loads it.
        server.event(1).getAsJsonArray("waypoints").add(com.google.gson.JsonParser.parseString("{\"id\":" + id
                + ",\"waintnr\":\"" + (id - 100) + "\",\"stat\":" + (id - 100) + ",\"typ\":\"1\",\"tbild\":\"coin\",\"points\":10,"
                + "\"tdose\":1,\"map_lat\":52.524,\"map_lon\":13.392,\"scr\":30,\"wphead\":\"Poster\",\"wptxt\":\"You found poster " + id
                + ".\",\"waallow\":0,\"multi\":false,\"muss\":false,\"indoor\":4,\"hide\":" + hidden
                + ",\"trials\":1,\"answer_time_limit\":0,\"ar_id\":\"ar_target_" + id + "\"}"));
    }

    /** A GPS fix at the place, through the platform's LocationManager (the app's location client asks every 5 s). */
    private static void standAt(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Five metres of accuracy and the current wall-clock time.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Lets six seconds pass, one more than the five-second request interval, so the app's
        // location client has asked for updates before the fix arrives.
        idle(6);
        // The elapsed-realtime stamp is taken after the idle, so it matches the clock that has
        // moved on, and the fix is not older than the moment it is delivered.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private static void idle(int seconds) {
        // Runs every main-looper task due within the span and moves the looper's clock forward by
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String dialog() {
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The message of the most recent alert dialog as a string, or null.
        return d == null ? null : d.getMessage().toString();
    }

    // ---- P7 ----

    @Test
    public void checkInAtAWaypointByScanningItsARTarget() {
        Quest quest = quest(questList(), 104);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // Scans the target that belongs to waypoint 104 itself.
        scan(quest, "ar_target_104");
        waitFor(() -> !server.checkins.isEmpty());
        // The first check-in the server records carries the waypoint id as the string "104".
        assertEquals("104", server.checkins.get(0).get("waypointID").getAsString());
        // After the check-in the button's text changes to the solve label.
        waitFor(() -> screen(quest).contains(quest.getString(R.string.quest_solve)));
    }

    @Test
    public void checkInFromTheListHeaderByScanningAnARTarget() {
        QuestList list = questList();
        // The AR button in the list header opens a scan that is not tied to one waypoint.
        list.findViewById(R.id.header_ar).performClick();
        scan(list, "ar_target_104");
        Quest quest = follow(list, Quest.class);
        // The scanned target is mapped back to waypoint 104, whose id reaches the Quest screen as
        // an intent extra; 0 would mean the extra is missing.
        assertEquals(104, quest.getIntent().getIntExtra(Quest.PARAM_IN_WAYPOINT_ID, 0));
        waitFor(() -> screen(quest).contains("Open multiple choice"));
        // Scanning from the header only opens the quest; the check-in still needs the button press
        // on the Quest screen.
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> !server.checkins.isEmpty());
        assertEquals("104", server.checkins.get(0).get("waypointID").getAsString());
    }

    // ---- P14 ----

    @Test
    public void solveAnARQuestByScanningItsTarget() {
        Quest quest = quest(questList(), 113);
        // Puts the player at quest 113's spot; the check-in below works by location, with no scan.
        standAt(52.5225, 13.389);
        // A distance line reading exactly "0 m" shows that the fix has reached the Quest screen.
        waitFor(() -> screen(quest).contains("\n0 m\n"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> !server.checkins.isEmpty());
        waitFor(() -> screen(quest).contains(quest.getString(R.string.quest_solve)));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // The answer to this AR quest is a scan of its solution target, not its check-in target.
        scan(quest, "ar_solution_113");
        waitFor(() -> !server.solves.isEmpty());
        // The scanned target id is sent as the answer in "lsgwort" and counted as correct.
        assertEquals("ar_solution_113", server.solves.get(0).get("lsgwort").getAsString());
        assertTrue(server.solves.get(0).get("correct").getAsBoolean());
        waitFor(() -> screen(quest).contains(quest.getString(R.string.quest_solved)));
    }

    // ---- B5 ----

    @Test
    public void theARContentSyncHoldsTheModelsOfTheLoadedWaypoints() {
        // Loads a model that belongs to no loaded event, so the test can show that the sync
        // removes it.
        com.ixtanix.android.vdarsdk.VDARRemoteController.getInstance().fetchRemoteModelAsynchronously("ar_model_of_an_old_event", (o, d) -> { });
        questList();
        waitFor(() -> !VDARSDKController.getInstance().getAllContextIDs().contains("ar_model_of_an_old_event"));
        // Once the list has loaded, the SDK holds exactly the AR targets of the event's waypoints
        // 104 and 113. The lists are compared as sets, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("ar_target_104", "ar_solution_113")), new HashSet<>(VDARSDKController.getInstance().getAllContextIDs()));
    }

    // ---- R1 ----

    @Test
    public void theFreeARViewFromAQuestReportsWhatItSees() {
        Quest quest = quest(questList(), 104);
        // The free AR button opens ARActivity directly, without ScanAR in between.
        quest.findViewById(R.id.quest_ar).performClick();
        ARActivity ar = follow(quest, ARActivity.class);
        // In this mode the QR scanner view is hidden.
        assertEquals(View.GONE, ar.findViewById(R.id.qr_scanner_view).getVisibility());
        // The SDK controller must hold this AR view as its Android activity for the engine to
        // report to it.
        assertEquals(ar, VDARSDKController.getAndroidActivity());
        seeTarget(ar, "ar_solution_113");
        waitFor(ar::isFinishing);
        // What the view saw comes back as the remote id of the context in the result intent.
        assertEquals("ar_solution_113", shadowOf(ar).getResultIntent().getStringExtra(ARActivity.KEY_REMOTE_ID));
    }

    // ---- R2–R6: the AR SDK's own Java side, driven by the engine from the AR view ----

    /** The AR view, as the engine's activity. */
    private static ARActivity arView() {
        // Starting Player first gives the app its usual setup before the AR view is launched on
        // its own.
        startPlayer();
        return launch(ARActivity.class, new Intent(RuntimeEnvironment.getApplication(), ARActivity.class));
    }

    /** Calls PlatformHelper (package-private, called by the native engine) as the engine does. */
    private static void engine(String method, Object... args) throws Exception {
        // Picks the first declared method with that name and that number of parameters. The
        // arguments must fit its parameter types after unboxing, or invoke throws. A null receiver
        // means the method must be static.
        for (Method m : Class.forName("com.ixtanix.android.vdarsdk.PlatformHelper").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        // No method with that name and arity exists.
        throw new NoSuchMethodException(method);
    }

    private static String loadedUrl(Activity a) {
        // The URL last loaded by the first VDARWebView in the window; if there is none, find
        // returns null and shadowOf fails.
        return shadowOf((VDARWebView) find(a.getWindow().getDecorView(), v -> v instanceof VDARWebView)).getLastLoadedUrl();
    }

    @Test
    public void theEngineOpensAPageInTheInAppBrowser() throws Exception {
        ARActivity ar = arView();
        String page = "http://127.0.0.1:" + server.httpPort() + "/files/ar/info.html";
        // The page is served by the test's own server, so the URL that was loaded can be checked
        // exactly.
        engine("openURL", page, true, false, true, "");
        VDARModalWebView browser = follow(ar, VDARModalWebView.class);
        assertEquals(page, loadedUrl(browser));
        // The close button must finish the browser screen.
        browser.findViewById(com.ixtanix.android.vdarsdk.R.id.closeImageView).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theEnginePlaysAudioWithTitleAndText() throws Exception {
        ARActivity ar = arView();
        String audio = "http://127.0.0.1:" + server.httpPort() + "/files/ar/tour.mp3";
        // Registers the URL with ShadowMediaPlayer, giving a 90000 ms track and no preparation
        // delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(90000, 0));
        engine("playAudio", audio, "", "", "Old town", "A walk past the gate.", 0, 0L);
        AudioPlayerActivity player = follow(ar, AudioPlayerActivity.class);
        idle(1);
        // Title and text appear on consecutive lines; on failure the message shows the whole
        // screen dump.
        assertTrue(screen(player), screen(player).contains("Old town\nA walk past the gate."));
        assertFalse(player.isFinishing());
    }

    @Test
    public void theEngineSharesToFacebookThroughTheDefaultShareScreen() throws Exception {
        ARActivity ar = arView();
        // NO_WRAP keeps the encoding free of line breaks, so it can appear unchanged in the
        // decoded URL below.
        String message = Base64.encodeToString("We found the gate".getBytes(), Base64.NO_WRAP);
        String link = Base64.encodeToString("http://tour.example/gate".getBytes(), Base64.NO_WRAP);
        // Passes share type 2 with an empty extras map.
        engine("share", 2, message, link, new HashMap<String, String>());
        Intent intent = shadowOf(ar).getNextStartedActivity();
        // The share screen started by the AR view is built by hand and finishes at once. It is
        // destroyed here because it is not in AppTest's screens list, which is closed after each
        // test.
        ActivityController<VDARFacebookShareActivity> share = Robolectric.buildActivity(VDARFacebookShareActivity.class, intent).setup();
        assertTrue(share.get().isFinishing());
        share.destroy();
        VDARModalWebView browser = follow(ar, VDARModalWebView.class);
        // The browser opened after the share screen carries both encoded strings in its URL once
        // that URL is percent-decoded.
        assertTrue(loadedUrl(browser), Uri.decode(loadedUrl(browser)).contains(message) && Uri.decode(loadedUrl(browser)).contains(link));
    }

    @Test
    public void theEngineDownloadsAFileFromTheServer() throws Exception {
        arView();
        URL url = new URL("http://127.0.0.1:" + server.httpPort() + "/files/ar/model_104.png");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "model_104.png");
        VDARDownload download = VDARDownload.createDownloader(url, null, file, (o, d) -> { });
        // The status leaves 0 once the download has ended.
        waitFor(() -> download.getStatus() != 0);
        assertEquals(2, download.getStatus());
        try (InputStream in = url.openStream()) {
            // The saved file must match, byte for byte, what the server returns when the same URL
            // is fetched again.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // Downloads without a target file; the missing path must end in status 4.
        VDARDownload missing = VDARDownload.createDownloader(new URL("http://127.0.0.1:" + server.httpPort() + "/files/ar/missing.bin"), null);
        waitFor(() -> missing.getStatus() != 0);
        assertEquals(4, missing.getStatus());
        // The HTTP code from the server is kept on the downloader.
        assertEquals(404, missing.getServerStatusCode());
    }

    @Test
    public void theEngineDrivesHtmlAndSpeechAnnotationsAndTheLocalizationManager() throws Exception {
        ARActivity ar = arView();
        // HTML annotation: a fullscreen page over the AR view.
        String page = "http://127.0.0.1:" + server.httpPort() + "/files/ar/annotation.html";
        // The annotation is given the AR view's files directory as its local path.
        VDARHTMLAnnotation html = new VDARHTMLAnnotation(new VDARHTMLAnnotationInternal(), page, ar.getFilesDir().getPath());
        html.setFullscreen(true);
        // With fullscreen set, the page is loaded into the AR view's own web view, which
        // loadedUrl(ar) then finds.
        assertTrue(html.load());
        idle(1);
        assertEquals(page, loadedUrl(ar));
        // Speech annotation: what the recognizer hears goes to the engine.
        List<String> heard = new ArrayList<>();
        // The anonymous internal class stands in for the engine's side and collects each
        // recognised text in order.
        VDARSpeechRecAnnotation speech = new VDARSpeechRecAnnotation(new VDARSpeechRecAnnotationInternal() {
            @Override
            public void recognizedText(String text) { heard.add(text); }
        }, "de");
        // init must come before play, which starts the recognizer.
        speech.init();
        assertTrue(speech.play());
        idle(1);
        android.os.Bundle results = new android.os.Bundle();
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hallo")));
        // Delivers one result list, holding the single phrase "hallo", to the recognizer that play
        // created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Exactly one recognition reaches the engine, with the phrase unchanged.
        assertEquals(Arrays.asList("hallo"), heard);
        speech.stop();
        // Localization manager: the controller hands it out, it follows the device's location.
        float[] update = new float[2];
        // Stores longitude at index 0 and latitude at index 1, in the order in which the receiver
        // gets them.
        VDARSDKController.getInstance().getLocalizationManager().registerEventReceiver((lon, lat, distance) -> { update[0] = lon; update[1] = lat; });
        VDARSDKController.getInstance().getLocalizationManager().startLocalization();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.3777);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ar.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        idle(1);
        // The float values are compared with a tolerance of 1e-4, because the doubles from the fix
        // are narrowed to float.
        assertEquals(13.3777f, update[0], 1e-4);
        assertEquals(52.5163f, update[1], 1e-4);
        VDARSDKController.getInstance().getLocalizationManager().stopLocalization();
    }

    // ---- rules ----

    @Test
    public void aScanRecognisesOnlyTheTargetsItAllows() {
        // Waypoint 115 is added before the list loads, so its target is part of the AR content.
        addARWaypoint(115, false);
        QuestList list = questList();
        Quest quest = quest(list, 104);
        // at a waypoint only its own target: another waypoint's target and the AR quest's target are not recognised
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // From waypoint 104's check-in, another waypoint's target is ignored: the AR view stays
        // open.
        assertFalse(openScan(quest, "ar_target_115").isFinishing());
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // The AR quest's solution target is not a check-in target either.
        assertFalse(openScan(quest, "ar_solution_113").isFinishing());
        // from the list header every check-in target, but no AR quest's target
        list.findViewById(R.id.header_ar).performClick();
        // From the header the AR quest's target is also ignored.
        assertFalse(openScan(list, "ar_solution_113").isFinishing());
        list.findViewById(R.id.header_ar).performClick();
        scan(list, "ar_target_115");
        // A check-in target of any waypoint is accepted from the header and opens that waypoint's
        // Quest.
        assertEquals(115, follow(list, Quest.class).getIntent().getIntExtra(Quest.PARAM_IN_WAYPOINT_ID, 0));
    }

    @Test
    public void aHiddenWaypointsTargetChecksItInAutomaticallyFromTheListHeader() {
        addARWaypoint(115, true);
        QuestList list = questList();
        // A hidden waypoint gets no row in the list.
        assertNull(find(list.getWindow().getDecorView(), v -> v.getTag() instanceof LinkLayoutTag && ((LinkLayoutTag) v.getTag()).getWaypointId() == 115));
        list.findViewById(R.id.header_ar).performClick();
        scan(list, "ar_target_115");
        waitFor(() -> !server.solves.isEmpty());
        // A hidden waypoint's target is sent as a solve, not as a check-in, carrying the waypoint
        // id 115.
        assertEquals("115", server.solves.get(0).get("waypointID").getAsString());
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT") != null);
        // The waypoint's text is shown in the list's web-view fragment; the Bundle's toString is
        // searched for the text.
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT").getArguments().toString().contains("You found poster 115."));
        // No Quest screen is started for a hidden waypoint.
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void anotherWaypointsTargetGivesTheAnotherSpotMessage() {
        QuestList list = questList();
        // Added after the list, so 116 is missing from the AR content the app loaded. seeTarget
        // still builds a context for it, and the AR view finishes.
        addARWaypoint(116, false); // the event gets a new spot after the list and its AR content were loaded
        Quest quest = quest(list, 104);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        scan(quest, "ar_target_116");
        // The result leads to the "another spot" alert on the Quest screen.
        assertEquals(quest.getString(R.string.qr_another_qr), dialog());
        // Two seconds pass so that a check-in, if one were sent, could reach the server before the
        // check.
        idle(2);
        assertTrue(server.checkins.isEmpty());
    }
}
