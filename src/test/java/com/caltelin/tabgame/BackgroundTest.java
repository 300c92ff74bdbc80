/*
 * Robolectric tests of what the logged-in player's app does in the background: event updates and
 * the event-end timer, iBeacon distances and beacon check-ins, indoor floor maps, and crash
 * reports. Each test reaches the home screen through ScoreTest.home() and changes the server
 * fixture's data for event 1 before or after that. The main looper's clock is driven by hand with
 * idle. Connectivity broadcasts from networkUp make the app fetch again. Map state and app
 * internals are read through reflection on private fields, so renaming those fields breaks these
 * helpers.
 */
package com.caltelin.tabgame;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.StorageUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import net.hockeyapp.android.CrashManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1-B4, B6: what runs behind the game of a logged-in player (ben, main event). */
@Config(qualifiers = "h2000dp")
public class BackgroundTest extends AppTest {

    /**
     * Broadcasts the connectivity-change action without changing the network state, so receivers
     * registered for it run; the tests use it to make the app contact the server again after its
     * data changed.
     */
    private static void networkUp() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Advances the main looper's clock by d and runs each task falling due in that span, which is
     * how timers and delayed posts fire here.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    // ---- B1, B2: event update and event timer ----

    @Test
    public void eventUpdateFindsTheEventResetAndRestartsTheGame() {
        Player home = ScoreTest.home();
        // The timestamp is set after home(), so the 5 read back below has to come from the update
        // that networkUp triggers.
        server.event(1).addProperty("last_event_reset_timestamp", 5);
        networkUp();
        follow(home, Player.class);
        assertEquals(5, EventPreference.getInstance().getEventResponse().getLastEventResetTimestamp());
    }

    /** Sets the event's end on the stand-in to so many minutes from now. */
    private void eventEndsIn(int minutes) {
        // Minutes are multiplied as a long: with int arithmetic, anything above 35791 minutes
        // would overflow Integer.MAX_VALUE. For 10 the end lies 600000 ms ahead.
        Date end = new Date(System.currentTimeMillis() + minutes * 60000L);
        // Date and time go into two properties, both formatted in the JVM's default time zone from
        // the same Date, so they always describe one instant.
        server.event(1).addProperty("evenddatum", new SimpleDateFormat("yyyy-MM-dd").format(end));
        server.event(1).addProperty("evende", new SimpleDateFormat("HH:mm:ss").format(end));
    }

    /** The text of the finish dialog, null while none shows. */
    private static String finishText(Player home) {
        // Null while no fragment with that tag is attached; otherwise the HTML last passed to the
        // dialog's WebView through loadDataWithBaseURL is returned.
        DialogFragment f = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
        return f == null ? null : shadowOf((WebView) f.getDialog().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eventTimerCountsDownToTheEndAndShowsTheFinishText() {
        locationService();
        // The end is set before home(), so the first event the app loads already ends in ten
        // minutes.
        eventEndsIn(10);
        Player home = ScoreTest.home();
        // Eight of the ten minutes pass, so no finish dialog may show yet.
        idle(Duration.ofMinutes(8));
        assertNull(finishText(home));
        // Three more minutes reach minute 11, past the end, and the dialog must now be up.
        idle(Duration.ofMinutes(3));
        assertTrue(finishText(home), finishText(home).contains("The rally is over. Thank you for playing!"));
    }

    @Test
    public void eventUpdateWithANewEndReplacesTheRunningTimer() {
        locationService();
        Player home = ScoreTest.home(); // the event ends in 2099
        // The new end reaches the app only through the update from networkUp; the timer started
        // for the far end must be replaced for the dialog to appear.
        eventEndsIn(10);
        networkUp();
        waitFor(() -> { // the clock runs on minute by minute until the update's end has come
            idle(Duration.ofMinutes(1));
            return finishText(home) != null;
        });
        assertTrue(finishText(home), finishText(home).contains("The rally is over."));
    }

    // ---- B3: iBeacon scanning ----

    /** The event's beacon (major 100, minor 1, 1 m power -59 dBm) heard at rssi, then the 2 s scan period ends. */
    private static void beaconHeard(BluetoothAdapter bt, int rssi) {
        // 30 bytes in all: 9 leading bytes, 16 of UUID, 2 each of major and minor and 1 of
        // measured power; ByteBuffer writes these fields big-endian.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        UUID uuid = UUID.fromString("0e9a3c1f-5b7d-4c2a-9f10-6d3b2a8c4e51");
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).putShort((short) 100).putShort((short) 1).put((byte) -59);
        // getSingleLeScanCallback expects exactly one registered scan callback, which questList
        // waits for.
        shadowOf(bt).getSingleLeScanCallback().onLeScan(bt.getRemoteDevice("AA:BB:CC:DD:EE:01"), rssi, record.array());
        // The two idle seconds end the scan period so the app evaluates what it heard.
        idle(Duration.ofSeconds(2));
    }

    /** The quest list, once it shows the row and its screen listens to the platform's scanner. */
    private static QuestList questList(BluetoothAdapter bt, String row) {
        Player home = ScoreTest.home();
        home.findViewById(R.id.buttonQuestList).performClick();
        QuestList list = follow(home, QuestList.class);
        // Both are polled together: the row must be rendered and exactly one LE scan callback
        // registered, or beaconHeard could not deliver its record.
        waitFor(() -> screen(list).contains(row) && shadowOf(bt).getLeScanCallbacks().size() == 1);
        return list;
    }

    @Test
    public void beaconScanGivesTheBeaconWaypointItsDistance() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        QuestList list = questList(bt, "Vote (choice)"); // waypoint 105 in the museum, its quest's name
        assertFalse(screen(list), screen(list).contains("Vote (choice)\n10 m"));
        // -79 dBm reads as 10 m, and -60 dBm, just under the -59 dBm the beacon sends at 1 m, as
        // under 3 m.
        beaconHeard(bt, -79);
        assertTrue(screen(list), screen(list).contains("Vote (choice)\n10 m"));
        beaconHeard(bt, -60);
        assertTrue(screen(list), screen(list).contains("Vote (choice)\n<3 m"));
    }

    @Test
    public void beaconWaypointWithoutQuestIsPassedWithinThreeMetres() throws Exception {
        // waypoint 105 (Beacon room) without its quest, and 1 km away by GPS: only the beacon brings it near
        JsonObject wp = server.event(1).getAsJsonArray("waypoints").get(4).getAsJsonObject();
        // Removing the quest and moving the latitude leave the beacon as the only way to come
        // near; index 4 holds waypoint 105, whose ID the solve below carries.
        wp.remove("raetsel");
        wp.addProperty("map_lat", 52.5253);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        QuestList list = questList(bt, "Beacon room");
        List<?> autoCheckIns = (List<?>) field("usecasecontroller.AutoCheckInController.lastSentWaypoints").get(null);
        beaconHeard(bt, -70); // 3.55 m
        assertTrue(screen(list), screen(list).contains("Beacon room\n4 m"));
        // At 3.55 m, shown as 4 m, the waypoint is beyond three metres and nothing is checked in;
        // at 1.12 m one entry appears.
        assertTrue(autoCheckIns.isEmpty());
        beaconHeard(bt, -60); // 1.12 m
        assertEquals(1, autoCheckIns.size());
        networkUp();
        // The check-in reaches the server only after the network broadcast; the wait ends on the
        // first solve, then exactly one is expected.
        waitFor(() -> !server.solves.isEmpty());
        assertEquals(1, server.solves.size());
        assertEquals("105", server.solves.get(0).get("waypointID").getAsString());
    }

    // ---- B4: indoor maps ----

    private static TGMap mapWithIndoorMaps() {
        Player home = ScoreTest.home();
        home.findViewById(R.id.home_menu_packandgo).performClick();
        // Waiting for this floor image ensures the pack-and-go download finished before the map
        // opens.
        File floor = new File(StorageUtil.getPrivateDir(false, home) + "caltelin/picture/indoormap/museum_1.png");
        waitFor(floor::exists);
        home.findViewById(R.id.buttonMap).performClick();
        TGMap map = follow(home, TGMap.class);
        // Ready once the floor-up button shows and exactly one ground overlay, the current floor,
        // lies on the map.
        waitFor(() -> map.findViewById(R.id.btn_map_floor_up).isShown() && overlays(map).size() == 1);
        return map;
    }

    private static GoogleMap googleMap(TGMap map) {
        try {
            // A missing field or denied access becomes an AssertionError, so the test fails
            // instead of passing null on.
            Field f = TGMap.class.getDeclaredField("googleMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> onMap(TGMap map, String what) {
        try {
            // Reads a private list of the GoogleMap instance by field name, such as markers or
            // groundOverlays; the cast is unchecked, so the caller's T must match the list.
            Field f = GoogleMap.class.getDeclaredField(what);
            f.setAccessible(true);
            return (List<T>) f.get(googleMap(map));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<GroundOverlay> overlays(TGMap map) {
        return onMap(map, "groundOverlays");
    }

    private static String floor(TGMap map) {
        return ((android.widget.TextView) map.findViewById(R.id.edt_map_floor)).getText().toString();
    }

    @Test
    public void indoorMapLiesOnTheMapAndTheFloorSwitchChangesIt() {
        TGMap map = mapWithIndoorMaps();
        assertEquals("Ground floor", floor(map));
        // The ground floor lies at z-index 0 with its southwest corner at latitude 52.5160.
        assertEquals(0f, overlays(map).get(0).getZIndex(), 0);
        assertEquals(52.5160, overlays(map).get(0).getBounds().southwest.latitude, 1e-9);
        map.findViewById(R.id.btn_map_floor_up).performClick();
        // The overlay is replaced, not added to: size stays 1 while the z-index becomes 1.
        waitFor(() -> overlays(map).size() == 1 && overlays(map).get(0).getZIndex() == 1f);
        assertEquals("First floor", floor(map));
    }

    @Test
    public void floorSwitchStopsAtTheTopFloorAndShowsOnlyThatFloorsWaypoints() {
        TGMap map = mapWithIndoorMaps();
        waitFor(() -> beaconRoom(map) != null);
        assertTrue(beaconRoom(map).isVisible()); // waypoint 105 lies on the ground floor
        map.findViewById(R.id.btn_map_floor_up).performClick();
        // The second click tries to go above the first floor; the label and the single overlay
        // stay, showing the switch stops at the top.
        map.findViewById(R.id.btn_map_floor_up).performClick();
        waitFor(() -> overlays(map).size() == 1 && overlays(map).get(0).getZIndex() == 1f);
        // One idle second lets work queued by the extra click run before the checks.
        idle(Duration.ofSeconds(1));
        assertEquals("First floor", floor(map));
        assertEquals(1, overlays(map).size());
        assertFalse(beaconRoom(map).isVisible());
        map.findViewById(R.id.btn_map_floor_down).performClick();
        assertEquals("Ground floor", floor(map));
        assertTrue(beaconRoom(map).isVisible());
    }

    private static Marker beaconRoom(TGMap map) {
        // The snippet holds the waypoint ID; null until the marker exists, which lets waitFor
        // poll.
        for (Object m : onMap(map, "markers")) if ("105".equals(((Marker) m).getSnippet())) return (Marker) m;
        return null;
    }

    // ---- B6: crash reports ----

    @Test
    public void crashIsSavedWithItsMetadataForTheStandInNotTheInternet() throws Exception {
        Player home = ScoreTest.home();
        // The thread dies of an uncaught exception; Java runs the uncaught-exception handler on
        // that thread before it ends, so join returns only after the handler's work.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // Exactly one .description file must be written to the files directory, holding the
        // player's, team's and event's IDs.
        File[] saved = home.getFilesDir().listFiles((dir, name) -> name.endsWith(".description"));
        assertEquals(1, saved.length);
        String description = new String(Files.readAllBytes(saved[0].toPath()));
        assertTrue(description, description.contains("PersonId: \t2\nUserTeam: \tid{12}, name{Trailblazers}"));
        assertTrue(description, description.contains("EventId: \t1\n"));
        // The private URL getter is invoked by reflection to check that crash uploads go to the
        // local loopback address, not a remote host.
        Method url = CrashManager.class.getDeclaredMethod("getURLString");
        url.setAccessible(true);
        assertEquals("http://127.0.0.1:8180/api/2/apps/00000000000000000000000000000000/crashes/", url.invoke(null));
    }
}
