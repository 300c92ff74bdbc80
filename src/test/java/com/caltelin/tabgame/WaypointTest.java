/*
 * Robolectric tests that drive the app's waypoint list, map, quest screen and check-in paths
 * against the test server held by AppTest, and assert on what each screen shows and what the
 * server receives. The helpers act as the outside world: they feed GPS fixes, beacon scan records,
 * QR scan results and password entries, and they walk the view tree to find list rows. They read
 * the map's markers through reflection and read dialogs through Robolectric shadows. Check-ins
 * wait in the app's queue until online() reports the network up, so deliveredCheckIn() must follow
 * the check-in it reads. The class runs on a 2000 dp tall screen.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.views.links.LinkLayoutTag;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1–P6, P8, P9: Ben's waypoint list, the map, reading a waypoint and the ways to check in. */
@Config(qualifiers = "h2000dp")
public class WaypointTest extends AppTest {

    /**
     * Runs before each test, so the location service set up by AppTest is in place before any
     * screen opens and asks for fixes.
     */
    @Before
    public void location() {
        locationService();
    }


    /**
     * Opens the waypoint list from the home screen, then blocks until the row of waypoint 101 has
     * been laid out. Callers therefore get a list that has finished its first load, and they can
     * read its order at once.
     */
    private QuestList list() {
        // Starts the player's home screen, which the list button on it leads away from.
        Player home = benAtHome();
        home.findViewById(R.id.buttonQuestList).performClick();
        QuestList list = follow(home, QuestList.class);
        // Rows appear only after the list has been fetched and bound, so a null row means it is
        // still loading.
        waitFor(() -> row(list, 101) != null);
        return list;
    }

    /**
     * Finds the list row of a waypoint by the LinkLayoutTag on its view, not by position, so it
     * keeps working after sorting or reloading. It gives null while no such row is laid out.
     */
    private static View row(Activity a, int waypointId) {
        return find(a.getWindow().getDecorView(), v -> v.getTag() instanceof LinkLayoutTag && ((LinkLayoutTag) v.getTag()).getWaypointId() == waypointId);
    }

    /**
     * Depth-first, pre-order search: a parent is tested before its children, and the first match
     * wins. Gives null when no view in the subtree matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        // Only a ViewGroup has children to descend into; any other view ends its branch here.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Clicks the waypoint's row and follows the Quest screen the click starts. The row must
     * already be laid out, or row() gives null.
     */
    private static Quest open(QuestList list, int waypointId) {
        row(list, waypointId).performClick();
        return follow(list, Quest.class);
    }

    /** Waypoint ids in the list's order. */
    private static String ids(QuestList list) {
        // The adapter's items are the WaypointDB objects themselves, so their ids give the order
        // that sorting put them in.
        ListView view = list.findViewById(R.id.questlist_listview);
        List<String> ids = new ArrayList<>();
        // The cast assumes every item is a WaypointDB. For three rows 101, 102, 103 the result is
        // "101 102 103"; an empty list gives an empty string.
        for (int i = 0; i < view.getCount(); i++) ids.add(String.valueOf(((WaypointDB) view.getItemAtPosition(i)).getWaypointId()));
        return String.join(" ", ids);
    }

    /** A GPS fix through the platform's LocationManager (the app asks for one every 5 s). */
    private static void at(double lat, double lng) {
        // A fresh fix with 5 m accuracy and the current wall-clock time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Idling the main looper for six seconds lets more than one of the app's 5 s request
        // intervals pass, so the app is listening when the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Read after the idle, so the fix carries the clock as the looper advanced it rather than
        // an older reading.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The queue sends once it hears that the network is up. */
    private static void online() {
        // No extras are set; the broadcast only wakes receivers listening for connectivity
        // changes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Reads the current text of a TextView by id; the view must exist on that activity.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks and gives the message of the alert that opens. */
    private static String alertAfter(View button) {
        // The alert shown before the click is remembered, so an older dialog still on top is not
        // taken for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        // Waits until a different alert is the latest one and is actually showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The password dialog shown last. */
    private static AlertDialog passwordDialog() {
        // Robolectric keeps every dialog shown so far, so the list is searched from its end to
        // find the newest one.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // A password dialog is recognised as an AlertDialog whose custom view is an EditText. If
        // no such dialog was shown, the method gives null.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shadowOf((AlertDialog) shown.get(i)).getView() instanceof EditText) return (AlertDialog) shown.get(i);
        return null;
    }

    /** Types into the password dialog and gives the message of the password dialog its OK opens, or null. */
    private static String password(String code) {
        // Works on the newest password dialog; one must already be showing.
        AlertDialog d = passwordDialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        // Pressing OK makes the app check the code.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so a follow-up dialog has been shown before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // If no newer password dialog opened, the code was accepted and the result is null.
        // Otherwise it is the message of the dialog that asks again, such as the wrong-password
        // text.
        return passwordDialog() == d ? null : String.valueOf(shadowOf(passwordDialog()).getMessage());
    }

    /** The scan screen the activity started sees the code; each result goes back as the system hands it on. */
    private static void scan(Activity from, String code) {
        // The scan request is peeked before follow(), so its intent can later be paired with the
        // result handed back to the caller.
        Intent scanIntent = shadowOf(from).peekNextStartedActivityForResult().intent;
        ScanQRCode scan = follow(from, ScanQRCode.class);
        // The scan screen in turn starts the AR camera activity for a result, and that intent is
        // kept the same way.
        Intent arIntent = shadowOf(scan).peekNextStartedActivityForResult().intent;
        ARActivity ar = follow(scan, ARActivity.class);
        // The AR activity is shown the code as if the camera had read it; it then finishes with a
        // result.
        seeCode(ar, code);
        waitFor(ar::isFinishing);
        // Results go back innermost first. The scan screen gets the AR result, and only after
        // handling it does it hold a result of its own to pass to the calling screen. In the other
        // order the caller would get an empty result.
        shadowOf(scan).receiveResult(arIntent, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
        shadowOf(from).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    /** The check-in the queue delivered to the server. */
    private JsonObject deliveredCheckIn() {
        // The queue sends only once it hears that the network is up, so this must come after the
        // check-in was queued.
        online();
        // Gives the first check-in the server got; tests call this once, after a single check-in.
        waitFor(() -> !server.checkins.isEmpty());
        return server.checkins.get(0);
    }

    /** The event's beacon (uuid 0e9a3c1f-…, major 100, minor 1, -59 dBm at 1 m) heard at the RSSI, then the scan interval ends. */
    private static void beacon(int rssi) {
        // Sends the scan record to every LE scan callback the app registered with the adapter.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A 27-byte record: a fixed six-byte header is copied in, then the identifier bytes and
        // the three trailing values.
        byte[] record = new byte[27];
        System.arraycopy(new byte[]{26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, record, 0, 6);
        String uuid = "0e9a3c1f5b7d4c2a9f106d3b2a8c4e51";
        // Each pair of hex characters becomes one byte. For i = 1, characters 2 and 3 are parsed
        // in base 16 into record[7], so 32 characters fill record[6] through record[21].
        for (int i = 0; i < 16; i++) record[6 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        // Only the low bytes of major and minor are set; record[22] and record[24] stay zero.
        record[23] = 100;
        record[25] = 1;
        record[26] = -59;
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
        // Idling two seconds lets the scan interval end, so the app evaluates the readings it
        // collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The stand-in map the map screen was handed. */
    private static GoogleMap googleMap(TGMap map) throws ReflectiveOperationException {
        // TGMap keeps the map in a private field, so it is read by reflection; the field is null
        // until the map is ready.
        Field f = TGMap.class.getDeclaredField("googleMap");
        f.setAccessible(true);
        return (GoogleMap) f.get(map);
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(TGMap map) {
        try {
            // The test GoogleMap keeps its markers in a private "markers" list, read the same way.
            Field f = GoogleMap.class.getDeclaredField("markers");
            f.setAccessible(true);
            // Copied into a new list, so callers can filter it while the map adds or removes
            // markers. Before the map exists the result is an empty list rather than an exception.
            return googleMap(map) == null ? new ArrayList<>() : new ArrayList<>((List<Marker>) f.get(googleMap(map)));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so the helper can be used inside waitFor
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    private static Marker marker(TGMap map, Predicate<Marker> p) {
        // The first marker the predicate accepts, in the map's order, or null when none does.
        return markers(map).stream().filter(p).findFirst().orElse(null);
    }

    // ---- P1 ----

    @Test
    public void waypointListSortsReloadsAndLinksToQuestAndMap() {
        // Expected: with no sort chosen, rows follow waypoint id; 107 is hidden, leaving 13 of 101
        // to 114.
        QuestList list = list();
        assertEquals("hidden 107 is not listed", "101 102 103 104 105 106 108 109 110 111 112 113 114", ids(list));
        // One click on the name header sorts by name; the next click gives exactly the reverse
        // order.
        list.findViewById(R.id.questlist_header_name).performClick();
        assertEquals("113 103 104 102 110 112 101 111 114 105 106 109 108", ids(list));
        list.findViewById(R.id.questlist_header_name).performClick();
        assertEquals("108 109 106 105 114 111 101 112 110 102 104 103 113", ids(list));
        // The event is changed on the server, so only a reload can bring the new waypoint in.
        JsonArray wps = server.event(1).getAsJsonArray("waypoints");
        // A deep copy of the fourteenth entry, so the edits below leave the original untouched.
        JsonObject added = wps.get(13).getAsJsonObject().deepCopy();
        added.addProperty("id", 115);
        added.addProperty("waintnr", "15");
        added.addProperty("wphead", "Added post");
        wps.add(added);
        // The reload button fetches the list again; row 115 shows that the new entry arrived.
        list.findViewById(R.id.header_reload).performClick();
        waitFor(() -> row(list, 115) != null);
        assertTrue(screen(list).contains("Added post"));
        // The icon of a row opens the map for that waypoint alone, so its only marker carries
        // snippet "102".
        row(list, 102).findViewById(R.id.questlist_item_iconWrapper).performClick();
        TGMap map = follow(list, TGMap.class);
        waitFor(() -> !markers(map).isEmpty());
        assertEquals("102", markers(map).stream().map(Marker::getSnippet).collect(Collectors.joining(",")));
        // Clicking a row opens that waypoint's quest; 103 is a multiple-choice one.
        assertTrue(screen(open(list, 103)).contains("Multiple choice"));
    }

    @Test
    public void aWaypointWithoutATypeIsLeftOutOfTheList() {
        // Without the "tdose" field the entry has no type, and 114 is missing from the expected
        // ids.
        server.event(1).getAsJsonArray("waypoints").get(13).getAsJsonObject().remove("tdose");
        assertEquals("101 102 103 104 105 106 108 109 110 111 112 113", ids(list()));
    }

    @Test
    public void mainEventListComesInPagesTheReloadButtonFetches() {
        // With "load_all_wp" false, the first fetch returns one page of nine waypoints sorted by
        // distance, 101 nearest.
        server.event(1).addProperty("load_all_wp", false);
        QuestList list = list();
        assertEquals("page 1, nearest first", "101 105 102 103 104 106 108 109 110", ids(list));
        // The reload fetches the next page and appends it after the first, so the first nine keep
        // their order.
        list.findViewById(R.id.header_reload).performClick();
        waitFor(() -> row(list, 114) != null);
        assertEquals("101 105 102 103 104 106 108 109 110 111 112 113 114", ids(list));
    }

    @Test
    public void aListReloadedWithoutTheServerShowsAnUnlockedWaypointOnce() throws Exception {
        JsonObject statue = server.event(1).getAsJsonArray("waypoints").get(12).getAsJsonObject();
        // With 113 holding back, 114 is missing from the first list; removing "raetsel" gives 113
        // no quest.
        statue.addProperty("waallow", -1); // 113 holds back the waypoints after it until it is passed
        statue.remove("raetsel");
        QuestList list = list();
        assertEquals("101 102 103 104 105 106 108 109 110 111 112 113", ids(list));
        // the server can't be reached: the stored list is applied again
        String up = ServerUrlMapper.SERVERNAME;
        // Loopback port 1 makes the reload fail, so the app falls back to the list it stored.
        ServerUrlMapper.SERVERNAME = "http://127.0.0.1:1";
        // The private isLoading flag is read by reflection to know when the failed reload is over.
        Field loading = QuestList.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        list.findViewById(R.id.header_reload).performClick();
        waitFor(() -> { try { return !loading.getBoolean(list); } catch (IllegalAccessException e) { throw new RuntimeException(e); } });
        // The server address is restored before the move, so the later requests reach the test
        // server again.
        ServerUrlMapper.SERVERNAME = up;
        // Reaching 113 passes it, which unlocks 114. The expected ids below hold 114 exactly once,
        // even though the stored list was applied again.
        at(52.5225, 13.3890);
        waitFor(() -> row(list, 114) != null);
        assertEquals("101 102 103 104 105 106 108 109 110 111 112 113 114", ids(list));
    }

    // ---- P2 ----

    @Test
    public void mapShowsWaypointsEventsAndTeamsAndItsMarkersOpenTheQuest() throws Exception {
        // Making event 2 public adds its event marker: 13 waypoint markers plus one event marker
        // gives 14.
        server.event(2).addProperty("public", true);
        Player home = benAtHome();
        home.findViewById(R.id.buttonMap).performClick();
        TGMap map = follow(home, TGMap.class);
        waitFor(() -> markers(map).size() == 14);
        assertNull("no marker for hidden 107", marker(map, m -> "107".equals(m.getSnippet())));
        // The compass button alerts that no magnetic sensor is present, as none is in the test
        // environment.
        assertEquals(map.getString(R.string.dialog_no_magnet_sensor_message), alertAfter(map.findViewById(R.id.btn_map_compass)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // An event marker opens an alert titled with the event's name rather than a quest.
        map.onMarkerClick(marker(map, m -> m.getTitle().startsWith("Event")));
        assertEquals("Harbour Quiz", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Anna's team comes online and sends its position over the WebSocket, again until Ben's app has it.
        String token = server.tokenFor("anna@demo.example");
        // A WebSocket client acts as the other team's app, connected to the test server's socket
        // port.
        WebSocket anna = new WebSocketFactory().createSocket("ws://127.0.0.1:" + server.wsPort() + "/").connect();
        anna.sendText("{\"type\":\"online\",\"event\":1,\"token\":\"" + token + "\",\"message\":{\"online\":true}}");
        // sendText gives the socket back, never null, so the right side is always false. Each poll
        // therefore only resends the position until the team's marker appears.
        waitFor(() -> marker(map, m -> m.getTitle().equals("Team Anna's Team")) != null || anna.sendText("{\"type\":\"position\",\"event\":1,\"token\":\""
                + token + "\",\"message\":{\"lat\":52.517,\"lng\":13.38,\"alt\":30}}") == null);
        // Only one marker title starts with "Team", so this reads the marker whose latitude came
        // over the socket.
        assertEquals(52.517, marker(map, m -> m.getTitle().startsWith("Team")).getPosition().latitude, 1e-9);
        anna.disconnect();
        map.findViewById(R.id.btn_map_satellite).performClick();
        // The satellite button switches the map to the hybrid type.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap(map).getMapType());
        at(52.5180, 13.3810);
        // Centering moves the camera to the last fix, 52.5180 here.
        map.findViewById(R.id.btn_map_center).performClick();
        assertEquals(52.5180, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        // The gate lies in the museum: its floor switch shows, and the next floor hides the ground-floor beacon room (105).
        at(52.5163, 13.3777);
        waitFor(() -> screen(map).contains("Ground floor"));
        // A floor up hides markers on the ground floor, so 105 stays on the map but is invisible.
        map.findViewById(R.id.btn_map_floor_up).performClick();
        assertTrue(screen(map).contains("First floor"));
        assertFalse(marker(map, m -> "105".equals(m.getSnippet())).isVisible());
        map.onMarkerClick(marker(map, m -> "102".equals(m.getSnippet())));
        // A waypoint marker opens its quest, with the waypoint id passed as an intent extra.
        assertEquals(102, follow(map, Quest.class).getIntent().getIntExtra(Quest.PARAM_IN_WAYPOINT_ID, 0));
    }

    @Test
    public void twoListsInARowLeaveOneMarkerPerWaypoint() throws Exception {
        Player home = benAtHome();
        home.findViewById(R.id.buttonMap).performClick();
        TGMap map = follow(home, TGMap.class);
        // Without a public event the map holds only the 13 waypoint markers.
        waitFor(() -> markers(map).size() == 13);
        // The same list is delivered twice in a row, as a repeated load would deliver it.
        map.onWaypointListRetrieved(TGWaypointList.getInstance());
        map.onWaypointListRetrieved(TGWaypointList.getInstance());
        // Both deliveries may start icon loading; the task kept in the field is awaited so the
        // count is read after markers settle.
        Field f = TGMap.class.getDeclaredField("loadWaypointIcons");
        f.setAccessible(true);
        AsyncTask<?, ?, ?> icons = (AsyncTask<?, ?, ?>) f.get(map);
        waitFor(() -> icons.getStatus() == AsyncTask.Status.FINISHED);
        // Still 13: the second list did not add a second marker for any waypoint.
        assertEquals(13, markers(map).size());
    }

    // ---- P3 ----

    @Test
    public void questShowsTextPicturesNeighboursAndReadsAloud() {
        Quest quest = open(list(), 101);
        WebView web = quest.findViewById(R.id.web_view);
        // The description is loaded into the WebView as data, so the test reads the last loaded
        // HTML.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("A gate with a quadriga."));
        // the speech engine reports that it is ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        quest.findViewById(R.id.header_tts).performClick();
        // The speak button reads the description text aloud, without the HTML around it.
        assertEquals("A gate with a quadriga.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Next and previous step through neighbouring waypoints inside the same Quest screen,
        // reloading its name and text.
        quest.findViewById(R.id.quest_next).performClick();
        waitFor(() -> text(quest, R.id.quest_name).equals("Open quest (Station 2)"));
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("A post with a sign and a view."));
        quest.findViewById(R.id.quest_previous).performClick();
        waitFor(() -> text(quest, R.id.quest_name).equals("Text quest (Station 1)"));
        RecyclerView pictures = quest.findViewById(R.id.quest_image_recycler);
        waitFor(() -> pictures.getChildCount() > 0);
        pictures.getChildAt(0).findViewById(R.id.quest_item_image).performClick();
        ImageScreen image = follow(quest, ImageScreen.class);
        // A picture click opens the image viewer with the picture's file path as a one-entry list.
        assertEquals("[/q1001_descr.png]", String.valueOf(image.getIntent().getStringArrayListExtra(ImageScreen.PARAM_FILEPATHS)));
    }

    @Test
    public void questShowsAScannedCodeAsTextOrOpensItsLink() {
        Quest quest = open(list(), 112);
        // The fix puts the test at waypoint 112, so its distance reads "0 m" and the check-in can
        // go ahead.
        at(52.5220, 13.3880);
        waitFor(() -> text(quest, R.id.quest_distance).equals("0 m"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // The QR button is only shown once the check-in has been done.
        waitFor(() -> quest.findViewById(R.id.quest_qr).isShown());
        quest.findViewById(R.id.quest_qr).performClick();
        scan(quest, "Meet at the fountain");
        // A scanned plain text is shown in an alert as it was read.
        assertEquals("Meet at the fountain", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        quest.findViewById(R.id.quest_qr).performClick();
        scan(quest, "https://example.org/info");
        // A scanned link is handed to a view intent, for a browser, instead of being shown.
        Intent browser = shadowOf(quest).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/info", browser.getAction() + " " + browser.getDataString());
    }

    // ---- P4 ----

    @Test
    public void gpsCheckInWithinTheWaypointsRadiusOnly() {
        Quest quest = open(list(), 101);
        // This first fix lies outside the range the check-in accepts.
        at(52.5100, 13.3700);
        waitFor(() -> !text(quest, R.id.quest_distance).equals("0 m"));
        // The refusal names a distance of 30 m.
        assertEquals("You are too far away (30 m).", alertAfter(quest.findViewById(R.id.quest_checkin_button)));
        // 0.00018° of latitude is about 20 m, which the quest shows as "20 m" and accepts.
        at(52.51648, 13.3777); // 20 m north of the gate
        waitFor(() -> text(quest, R.id.quest_distance).equals("20 m"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve)));
        JsonObject checkIn = deliveredCheckIn();
        // The delivered check-in carries the waypoint id and team 12.
        assertEquals("101 12", checkIn.get("waypointID").getAsString() + " " + checkIn.get("team").getAsInt());
    }

    @Test
    public void eventThatForcesSyncSendsTheCheckInAtOnceAndReportsTheServersRefusal() {
        // With "force_server_sync" the check-in is sent straight to the server, which answers at
        // once.
        server.event(1).addProperty("force_server_sync", true);
        Quest quest = open(list(), 101);
        // Deactivated after the quest opened, so the refusal comes from the server's answer to the
        // check-in.
        server.event(1).addProperty("active", false);
        assertEquals(quest.getString(R.string.error_code_event_is_inactive), alertAfter(quest.findViewById(R.id.quest_checkin_button)));
        // After the refusal the button still offers a check-in rather than the solve step.
        assertEquals(quest.getString(R.string.quest_checkin), text(quest, R.id.quest_checkin_text));
        server.event(1).addProperty("active", true);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // online() is never called here, so this delivery shows the check-in bypassed the queue.
        waitFor(() -> !server.checkins.isEmpty()); // no queue: the network was never reported up
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve)));
    }

    // ---- P5 ----

    @Test
    public void passwordCheckInAsksAgainUntilTheCodeIsRight() {
        Quest quest = open(list(), 102);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        assertEquals(quest.getString(R.string.password_enter), String.valueOf(shadowOf(passwordDialog()).getMessage()));
        // A wrong code and an empty code each open the password dialog again with the
        // wrong-password message.
        assertEquals(quest.getString(R.string.password_wrong), password("open"));
        assertEquals(quest.getString(R.string.password_wrong), password(""));
        // The right code opens no further dialog, so password() gives null.
        assertNull(password("Sesame"));
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve)));
        assertEquals("102", deliveredCheckIn().get("waypointID").getAsString());
    }

    @Test
    public void passwordFromTheListHeaderOpensItsWaypoint() {
        QuestList list = list();
        // The header's password button asks for a code and opens the waypoint it belongs to.
        list.findViewById(R.id.header_pw).performClick();
        assertEquals(list.getString(R.string.password_enter), String.valueOf(shadowOf(passwordDialog()).getMessage()));
        assertEquals(list.getString(R.string.password_wrong), password("open"));
        // Lower-case "sesame" is accepted here and opens waypoint 102.
        assertNull(password("sesame"));
        Quest quest = follow(list, Quest.class);
        waitFor(() -> text(quest, R.id.quest_name).equals("Open quest (Station 2)"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve)));
        assertEquals("102", deliveredCheckIn().get("waypointID").getAsString());
    }

    // ---- P6 ----

    @Test
    public void qrCheckInTakesOnlyTheWaypointsOwnCode() {
        Quest quest = open(list(), 103);
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // The code of another waypoint is refused with the "another QR" message, and no check-in
        // is made.
        scan(quest, "wp_104");
        assertEquals(quest.getString(R.string.qr_another_qr), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        scan(quest, "wp_103");
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve)));
        assertEquals("103", deliveredCheckIn().get("waypointID").getAsString());
    }

    @Test
    public void qrFromTheListHeaderOpensItsWaypoint() {
        QuestList list = list();
        list.findViewById(R.id.header_qr).performClick();
        // A code that matches no waypoint gives the not-found message, and no screen opens.
        scan(list, "wp_999");
        assertEquals(list.getString(R.string.qr_waypoint_not_found), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        list.findViewById(R.id.header_qr).performClick();
        // A known code opens the Quest screen of its waypoint, 103 here.
        scan(list, "wp_103");
        Quest quest = follow(list, Quest.class);
        waitFor(() -> text(quest, R.id.quest_name).equals("Multiple choice (Station 3)"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve)));
        assertEquals("103", deliveredCheckIn().get("waypointID").getAsString());
    }

    // ---- P8 ----

    @Test
    public void beaconCheckInNeedsTheBeaconWithinThreeMetres() {
        Quest quest = open(list(), 105);
        // The first argument is only the assertion's message: the GPS fix is in the room, yet no
        // beacon has been heard.
        assertEquals("GPS puts her in the room, no beacon heard", quest.getString(R.string.quest_not_in_range_ibeacon_missing),
                alertAfter(quest.findViewById(R.id.quest_checkin_button)));
        // -79 dBm is 20 dB below the -59 dBm expected at 1 m, which the quest shows as 10 m.
        beacon(-79); // 10 m
        waitFor(() -> text(quest, R.id.quest_distance).equals("10 m"));
        // At 10 m the check-in is refused, naming the required 3 m range.
        assertEquals("You are not in range (3 m).", alertAfter(quest.findViewById(R.id.quest_checkin_button)));
        // At the 1 m power itself the distance reads "<3 m", within range.
        beacon(-59); // 1 m
        waitFor(() -> text(quest, R.id.quest_distance).equals("<3 m"));
        quest.findViewById(R.id.quest_checkin_button).performClick();
        // Waypoint 105 goes on to a voting step after the check-in.
        waitFor(() -> text(quest, R.id.quest_checkin_text).equals(quest.getString(R.string.quest_solve_voting)));
        assertEquals("105", deliveredCheckIn().get("waypointID").getAsString());
    }

    // ---- P9 ----

    @Test
    public void waypointsWithoutQuestCheckInAutomaticallyWhenReached() {
        // The seventh entry, hidden 107, loses its quest, which makes it a waypoint that is passed
        // by reaching it.
        server.event(1).getAsJsonArray("waypoints").get(6).getAsJsonObject().remove("raetsel"); // hidden 107: no quest
        QuestList list = list();
        // A GPS waypoint without quest is passed by walking there, not opened.
        row(list, 114).performClick();
        // A row without a quest opens nothing; a toast gives the distance, 30 m here.
        assertEquals(String.format(list.getString(R.string.quest_too_far), 30), ShadowToast.getTextOfLatestToast());
        // The null here confirms no activity was started by the click.
        assertNull(shadowOf(list).getNextStartedActivity());
        at(52.5195, 13.3830);
        // Reaching 107 passes it and shows a dialog fragment tagged "WEB_VIEW_FRAGMENT" with its
        // title.
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT") != null);
        DialogFragment passed = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
        assertEquals("Hidden post", passed.getArguments().getString("title"));
        // Dismissed, so the next lookup finds the fragment shown for the next waypoint.
        passed.dismiss();
        at(52.5230, 13.3900);
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT") != null);
        assertEquals("Viewpoint", ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT")).getArguments().getString("title"));
        // Both solves wait in the queue until the network is reported up.
        online();
        waitFor(() -> server.solves.size() == 2);
        // The gate (101), where she started, has a quest: it is never checked in automatically.
        assertEquals("107 3, 114 3", server.solves.stream().map(s -> s.get("waypointID").getAsString() + " " + s.get("status").getAsInt())
                .collect(Collectors.joining(", ")));
        // No regular check-in was made for either waypoint.
        assertTrue(server.checkins.isEmpty());
    }
}
