/*
 * Robolectric tests of chat rooms, operator calls, team online states and position sending, all
 * running over a WebSocket to a local server fixture. Each test first logs the player in through
 * loginBen. That walks the privacy dialog, login and event choice, then waits until
 * WebSocketMaster and ChatSlave know the team, four team names and the operator chat token. Other
 * teams are played by Team, a raw WebSocket client whose received frames the tests search; all are
 * closed after each test. Screens are driven through ActivityControllers so they pause, stop and
 * resume in the platform's order. offline and online toggle both the phone's network and the
 * server's socket.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.dialogs.OpcallDialog;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.websockets.ChatSlave;
import com.caltelin.tabgame.websockets.WebSocketMaster;
import com.dorvario.espotowebsocket.model.WebSocketChatroom;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat, operator calls, teams and positions over the WebSocket (jobs C1-C7). */
public class ChatTest extends AppTest {

    private final List<Team> others = new CopyOnWriteArrayList<>();
    /** The other teams' sockets close. */
    @After
    public void close() {
        // Closing here keeps one test's sockets from sending frames into the next test.
        for (Team t : others) t.close();
    }

    @Test
    public void c1_chatInARoom() throws Exception {
        Player home = loginBen();
        Team anna = team("anna@demo.example");
        // Team 11, the other team, and team 12, the logged-in team, are both members, so messages
        // flow both ways.
        String lunch = room(anna, "Lunch", 0, 11, 12);
        Chat chat = start(home, R.id.home_menu_chat, Chat.class).get();
        waitFor(() -> chat.findViewById(R.id.chat_list_view) != null && screen(chat).contains("Lunch\n"));
        // A blank message is typed and sent; the final check on the server's messages shows it
        // never goes out.
        say(chat, "   ", R.id.chat_send_btn);
        say(chat, "Hello Anna", R.id.chat_send_btn);
        // The own message shows under Me with an HH:mm-shaped time, and the other team must have
        // received it.
        waitFor(() -> anna.got("Hello Anna") && screen(chat).matches("(?s).*Me\nHello Anna\n\\d\\d:\\d\\d\n.*"));
        // A chat frame needs the room token and a message token; the message token identifies the
        // message across re-sends.
        anna.send("chat", "{\"chattoken\":\"" + lunch + "\",\"messagetoken\":\"a1\",\"text\":\"Hi Ben\"}");
        waitFor(() -> screen(chat).contains("Anna's Team\nHi Ben\n"));
        offline();
        waitFor(() -> screen(chat).contains("You are offline. Messages are sent later."));
        say(chat, "Still there?", R.id.chat_send_btn);
        // While offline the message is listed with the pending mark instead of a time.
        waitFor(() -> screen(chat).contains("Me\nStill there?\nwill be sent\n"));
        // Only the two delivered messages reached the server: neither the blank one nor the one
        // written offline.
        assertEquals("[Hello Anna, Hi Ben]", texts(server.chatMessages()));
    }

    @Test
    public void c2_createRoom() throws Exception {
        Player home = loginBen();
        Team anna = team("anna@demo.example");
        ActivityController<Chat> chat = start(home, R.id.home_menu_chat, Chat.class);
        ChatAddRoom add = sub(chat, R.id.add_chat, ChatAddRoom.class);
        waitFor(() -> screen(add).contains("Anna's Team\nCompass Crew\nMap Readers\n"));
        add.findViewById(R.id.create_chatroom).performClick();
        // An empty name is refused first, then a name without any ticked team.
        assertEquals("Please enter a room name.", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.chat_room_name)).setText("Trail talk");
        add.findViewById(R.id.create_chatroom).performClick();
        assertEquals("Please choose at least one team.", ShadowToast.getTextOfLatestToast());
        // Rows 0 and 2 are teams 11 and 14; the team_ids checked below add 0 and the own team 12
        // to them.
        tick(add, 0);
        tick(add, 2);
        add.findViewById(R.id.create_chatroom).performClick();
        // The add screen has finished itself; its result returns to the chat screen, which must
        // then show the new room's send button.
        back(chat, add);
        waitFor(() -> anna.got("Trail talk") && screen(chat.get()).contains("Send"));
        assertEquals("[0,12,11,14]", last("chat_create").getAsJsonObject("message").get("team_ids").toString());
        say(chat.get(), "Welcome", R.id.chat_send_btn);
        waitFor(() -> anna.got("Welcome"));
        // a room that another team makes later leaves the page where it is
        room(anna, "Lunch", 0, 11, 12);
        // Runs the room update posted to the main thread so the pager check sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = chat.get().findViewById(R.id.pager);
        // The current page still shows the room created here, not the later Lunch room.
        assertEquals("Trail talk", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void c3_addTeamsAndLeave() throws Exception {
        Player home = loginBen();
        Team anna = team("anna@demo.example");
        String lunch = room(anna, "Lunch", 0, 11, 12);
        ActivityController<Chat> chat = start(home, R.id.home_menu_chat, Chat.class);
        ChatEditRoom edit = sub(chat, R.id.edit_chat, ChatEditRoom.class);
        waitFor(() -> screen(edit).contains("Lunch\nAnna's Team\nCompass Crew\nMap Readers\n"));
        // The first row's checkbox is ticked and disabled: a team already in the room cannot be
        // removed here.
        CheckBox member = ((ListView) edit.findViewById(R.id.team_list)).getChildAt(0).findViewById(R.id.CheckBox01);
        assertTrue(member.isChecked() && !member.isEnabled());
        // Row 1 adds Compass Crew, team 13, as the member list [11,0,12,13] below shows.
        tick(edit, 1);
        edit.findViewById(R.id.edit_chatroom).performClick();
        back(chat, edit);
        waitFor(() -> anna.got("\"chatmember\":[11,0,12,13]") && screen(chat.get()).contains("Compass Crew\nA team joined the chat.\n"));
        ChatEditRoom leave = sub(chat, R.id.edit_chat, ChatEditRoom.class);
        leave.findViewById(R.id.leave_chatroom).performClick();
        // Leaving asks for confirmation; the positive button confirms and idle runs the resulting
        // work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back(chat, leave);
        // After leaving, team 12 drops from the member list, the room leaves ChatSlave's map and
        // the chat screen has no room to send to.
        waitFor(() -> anna.got("\"chatmember\":[11,0,13]") && !ChatSlave.teamchat_mapping.containsKey(lunch) && !screen(chat.get()).contains("Send"));
    }

    @Test
    public void c4_callTheOperator() throws Exception {
        Player home = loginBen();
        // The server pushes an operator call with a correct checksum to team 12.
        server.sendOpcall(12, "Meet at the old bridge");
        waitFor(() -> opcall() != null);
        Dialog dialog = opcall();
        assertEquals("Meet at the old bridge", ((TextView) dialog.findViewById(R.id.opcall_dialog_txt_Message)).getText().toString());
        dialog.findViewById(R.id.opcall_dialog_btn_ok).performClick();
        waitFor(() -> server.opcallReceipts().size() == 1);
        // The receipt carries the MD5 of the message text, recomputed by md5 below for comparison.
        assertEquals(md5("Meet at the old bridge"), server.opcallReceipts().get(0).get("checksum").getAsString());
        OperatorCall operator = start(home, R.id.home_menu_opcall, OperatorCall.class).get();
        waitFor(() -> screen(operator).contains("Operator\nMeet at the old bridge\n"));
        // A single-space message goes nowhere: the server below holds only the real one.
        say(operator, " ", R.id.opcall_send_btn);
        say(operator, "We are coming", R.id.opcall_send_btn);
        waitFor(() -> screen(operator).matches("(?s).*Me\nWe are coming\n\\d\\d:\\d\\d\n.*"));
        assertEquals("[We are coming]", texts(server.chatMessages()));
        // Opening the operator screen sends no second receipt.
        assertEquals(1, server.opcallReceipts().size());
    }

    @Test
    public void c5_catchUpOnReconnect() throws Exception {
        Player home = loginBen();
        Team anna = team("anna@demo.example");
        String lunch = room(anna, "Lunch", 0, 11, 12);
        anna.send("chat", "{\"chattoken\":\"" + lunch + "\",\"messagetoken\":\"a1\",\"text\":\"Hi Ben\"}");
        // A value above 1 shows the app has stored a time for the received message before going
        // offline.
        waitFor(() -> SettingsPreference.getLastMessageTime() > 1);
        offline();
        ActivityController<OperatorCall> operator = start(home, R.id.home_menu_opcall, OperatorCall.class);
        say(operator.get(), "Need help", R.id.opcall_send_btn);
        waitFor(() -> screen(operator.get()).contains("Me\nNeed help\nwill be sent\n"));
        // The operator screen is taken down fully; its queued message must still go out after
        // reconnecting.
        operator.pause().stop().destroy();
        Chat chat = start(home, R.id.home_menu_chat, Chat.class).get();
        waitFor(() -> chat.findViewById(R.id.chat_list_view) != null);
        say(chat, "On my way", R.id.chat_send_btn);
        waitFor(() -> screen(chat).contains("Me\nOn my way\nwill be sent\n"));
        // The chat message and the operator call are sent while the app's socket is down.
        anna.send("chat", "{\"chattoken\":\"" + lunch + "\",\"messagetoken\":\"a2\",\"text\":\"Where are you?\"}");
        server.sendOpcall(12, "Come to the fountain");
        online();
        waitFor(() -> opcall() != null && ((TextView) opcall().findViewById(R.id.opcall_dialog_txt_Message)).getText().toString().equals("Come to the fountain"));
        waitFor(() -> anna.got("On my way") && screen(chat).contains("Anna's Team\nWhere are you?\n") && !screen(chat).contains("will be sent"));
        // Reconnecting sends the my_team and chat_all requests.
        assertTrue(last("my_team") != null && last("chat_all") != null);
        // the catch-up brings "Hi Ben" and the re-sent message again (same message tokens): still one row each
        assertEquals(3, ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter().getCount());
        // The server gets each message once, in the order sent, including both written offline.
        assertEquals("[Hi Ben, Where are you?, Need help, On my way]", texts(server.chatMessages()));
    }

    @Test
    public void c6_teamsOnlineStateAndPositions() throws Exception {
        Player home = loginBen();
        // Before the other team connects, its entry reads offline.
        assertFalse(ChatSlave.teamname_mapping.get(11).isOnline());
        Team anna = team("anna@demo.example");
        // A position frame from team 11 makes it online and stores its position.
        anna.send("position", "{\"lat\":52.5163,\"lng\":13.3777,\"alt\":34}");
        waitFor(() -> ChatSlave.teamname_mapping.get(11).isOnline() && ChatSlave.teamposition_mapping.containsKey(11));
        TGMap map = start(home, R.id.buttonMap, TGMap.class).get();
        waitFor(() -> marker(map, "Team Anna's Team") != null);
        assertEquals(new LatLng(52.5163, 13.3777), marker(map, "Team Anna's Team").getPosition());
        anna.send("position", "{\"lat\":52.517,\"lng\":13.379,\"alt\":35}");
        waitFor(() -> marker(map, "Team Anna's Team").getPosition().equals(new LatLng(52.517, 13.379)));
        // Clicking a team marker shows its title as a toast.
        map.onMarkerClick(marker(map, "Team Anna's Team"));
        assertEquals("Team Anna's Team", ShadowToast.getTextOfLatestToast());
        // closeBlocking waits until the socket has closed; the app must then mark team 11 offline.
        anna.closeBlocking();
        waitFor(() -> !ChatSlave.teamname_mapping.get(11).isOnline());
    }

    @Test
    public void c7_locationServiceSendsPositions() {
        locationService();
        loginBen();
        // One fix of 12 m accuracy leads to one position with team 12 and the same coordinates.
        fix(52.5170, 13.3790, 12);
        waitFor(() -> server.positions().size() == 1);
        JsonObject p = server.positions().get(0);
        assertEquals(12, p.get("teamid").getAsInt());
        assertEquals(52.5170, p.get("lat").getAsDouble(), 1e-9);
        assertEquals(13.3790, p.get("lng").getAsDouble(), 1e-9);
    }

    /** A fix is taken when its accuracy is within a gate that widens by 10 m per rejected fix; only fixes of 40 m or better are sent. */
    @Test
    public void positionAccuracyGate() {
        locationService();
        loginBen();
        fix(52.5200, 13.4000, 10);
        // Four 70 m fixes, each 0.001 degrees further north, follow the accepted 10 m one and none
        // of them is sent; the 30 m fix becomes the second position.
        for (int i = 1; i <= 4; i++) fix(52.5200 + i * 0.001, 13.4000, 70);
        fix(52.5300, 13.4000, 30);
        waitFor(() -> server.positions().size() == 2);
        assertEquals(52.53, server.positions().get(1).get("lat").getAsDouble(), 1e-9);
    }

    /** An operator call whose text does not match its MD5 checksum is asked for again (4 times), then taken as it is. */
    @Test
    public void opcallChecksumReRequest() throws Exception {
        loginBen();
        // The checksum does not match the text; the returned time identifies this call in the
        // re-request frames.
        long time = server.sendOpcall(12, "Bridge closed", "0123456789abcdef0123456789abcdef");
        waitFor(() -> opcall() != null);
        // Four opcall_all frames carrying this call's time were sent before the dialog showed.
        assertEquals(4, count("opcall_all", String.valueOf(time)));
        opcall().findViewById(R.id.opcall_dialog_btn_ok).performClick();
        long good = server.sendOpcall(12, "Use the ferry");
        waitFor(() -> opcall() != null);
        assertEquals("Use the ferry", ((TextView) opcall().findViewById(R.id.opcall_dialog_txt_Message)).getText().toString());
        // A call with a matching checksum is never asked for again.
        assertEquals(0, count("opcall_all", String.valueOf(good)));
    }

    /** Chat stays the current activity in the background; a room change then must not hit its paused adapter. */
    @Test
    public void roomChangeWhileChatIsInTheBackground() throws Exception {
        Player home = loginBen();
        Team anna = team("anna@demo.example");
        String lunch = room(anna, "Lunch", 0, 11, 12);
        ActivityController<Chat> chat = start(home, R.id.home_menu_chat, Chat.class);
        // Pausing and stopping the chat screen leaves it as the current activity while the room
        // changes.
        chat.pause().stop();
        anna.send("chat_team_add", "{\"chattoken\":\"" + lunch + "\",\"chatmember\":[14]}");
        waitFor(() -> ChatSlave.teamchat_mapping.get(lunch).getChatMember().contains(14));
        // Idle runs the room-change work posted to the main thread while the screen is still
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        chat.restart().resume();
        // After resuming, the joined team's notice shows in the room.
        waitFor(() -> screen(chat.get()).contains("Map Readers\nA team joined the chat.\n"));
    }

    // ---- helpers ----

    /** Ben accepts the privacy policy and logs in on EasyLogin, and plays the main event (his team: Trailblazers, 12); gives the home screen once his team is known. */
    private Player loginBen() {
        EasyLogin login = follow(startPlayer(), EasyLogin.class);
        // The privacy dialog appears asynchronously, so it is awaited before its positive button
        // is clicked.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("PRIVACY_FRAGMENT") != null);
        ((AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("PRIVACY_FRAGMENT")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) login.findViewById(R.id.login_email)).setText("ben@demo.example");
        ((EditText) login.findViewById(R.id.login_pw)).setText("ben123");
        login.findViewById(R.id.login_login).performClick();
        EasyEventSelection selection = follow(login, EasyEventSelection.class);
        selection.findViewById(R.id.event_main).performClick();
        Player home = follow(selection, Player.class);
        // Team names and the operator chat token must be known besides team 12, because the tests
        // use the team list and operator chat right after login.
        waitFor(() -> WebSocketMaster.getInstance().getMyTeam().getId() == 12 && ChatSlave.teamname_mapping.size() == 4
                && !SettingsPreference.getOperatorChatToken().isEmpty());
        return home;
    }

    /** Another team's app, played over its own socket to the stand-in. */
    private Team team(String email) throws Exception {
        // Connects with the server-issued token for the email; the constructor blocks until the
        // socket is open.
        Team t = new Team(server.wsPort(), server.tokenFor(email));
        others.add(t);
        return t;
    }

    /** Another team opens a room with the given teams (and the operator); waits until Ben's app knows it. */
    private String room(Team owner, String name, int... teams) {
        owner.send("chat_create", "{\"team_ids\":" + Arrays.toString(teams) + ",\"chatname\":\"" + name + "\"}");
        // A one-slot array lets the lambda store the token; if several rooms share the name, the
        // last one iterated wins.
        String[] token = new String[1];
        waitFor(() -> { for (WebSocketChatroom r : ChatSlave.teamchat_mapping.values()) if (r.getChatName().equals(name)) token[0] = r.getChatToken(); return token[0] != null; });
        return token[0];
    }

    /** Clicks the button and starts the screen it asks for, as the system would. */
    private static <A extends Activity> ActivityController<A> start(Activity from, int button, Class<A> screen) {
        // The button is awaited until shown, and the next started activity polled, since both can
        // appear only after posted work runs.
        waitFor(() -> from.findViewById(button).isShown());
        from.findViewById(button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails at once if the click started a different screen than asked for.
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return control(screen, next[0]);
    }

    /** Opens a screen on top of the given one, which pauses and stops meanwhile. */
    private static <A extends Activity> A sub(ActivityController<?> under, int button, Class<A> screen) {
        under.get().findViewById(button).performClick();
        Intent next = shadowOf(under.get()).getNextStartedActivity();
        // The lower screen pauses before the upper one is created and stops after it, the order
        // Android uses when one activity starts another.
        under.pause();
        ActivityController<A> top = control(screen, next);
        under.stop();
        return top.get();
    }

    /** The finished screen on top hands its result to the one under it, which comes back. */
    private static void back(ActivityController<?> under, Activity top) {
        assertTrue(top.isFinishing());
        // Restart comes before the result and resume after it, matching the platform, which calls
        // onActivityResult before onResume.
        under.restart();
        shadowOf(under.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        under.resume();
    }

    private static void say(Activity screen, String text, int sendButton) {
        ((EditText) screen.findViewById(R.id.message_edt)).setText(text);
        screen.findViewById(sendButton).performClick();
    }

    /** Ticks the team in the given row of a team list. */
    private static void tick(Activity screen, int row) {
        ListView teams = screen.findViewById(R.id.team_list);
        // The row index doubles as the item id in this click.
        teams.performItemClick(teams.getChildAt(row), row, row);
    }

    /** The phone loses its network and the server its WebSocket. */
    private void offline() {
        // Clearing the active network makes the app see no connectivity; socketDown(12, true) cuts
        // team 12's socket on the server.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        server.socketDown(12, true);
    }

    private void online() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server.socketDown(12, false);
        // The broadcast tells the app the network is back, after network info and server socket
        // are restored.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The operator call dialog on screen, or null. */
    private static Dialog opcall() {
        Dialog found = null;
        // Keeps the last showing operator call dialog, so a newer call wins over an older one
        // still listed.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof OpcallDialog && d.isShowing()) found = d;
        return found;
    }

    /** A location fix from the GPS (once the app asked for fixes), some seconds after the last one. */
    private static void fix(double lat, double lng, float accuracy) {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Waits until the app has requested GPS updates, since a fix simulated before that reaches
        // no listener.
        waitFor(() -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Six idle seconds pass before each fix, so successive fixes lie apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Wall time and elapsed realtime both come from now, so the fix counts as current.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map's marker with the title, or null. */
    @SuppressWarnings("unchecked")
    private static Marker marker(TGMap map, String title) {
        try {
            Object googleMap = field("TGMap.googleMap").get(map);
            // Null until the map is ready, so waitFor can keep polling.
            if (googleMap == null) return null;
            Field markers = GoogleMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            for (Marker m : (List<Marker>) markers.get(googleMap)) if (title.equals(m.getTitle())) return m;
            return null;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The last frame of the type that the apps sent. */
    private JsonObject last(String type) {
        JsonObject found = null;
        // Iterates under the list's lock and keeps the last matching frame.
        synchronized (server.frames()) { for (JsonObject f : server.frames()) if (f.get("type").getAsString().equals(type)) found = f; }
        return found;
    }

    /** How many frames of the type with the given message time the apps sent. */
    private int count(String type, String time) {
        int n = 0;
        synchronized (server.frames()) {
            for (JsonObject f : server.frames())
                if (f.get("type").getAsString().equals(type) && f.getAsJsonObject("message").get("time").getAsString().equals(time)) n++;
        }
        return n;
    }

    private static String texts(List<JsonObject> messages) {
        List<String> t = new ArrayList<>();
        // Copies the texts under the list's lock, in order, into a bracketed string such as [Hello
        // Anna, Hi Ben].
        synchronized (messages) { for (JsonObject m : messages) t.add(m.get("text").getAsString()); }
        return t.toString();
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive; %032x restores the leading zero digits BigInteger
        // drops, so a digest starting with byte 0x0f still prints as 32 hex digits starting 0f.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
    }

    private static class Team extends WebSocketClient {
        /**
         * Thread-safe because onMessage adds from the socket's thread while got reads from the
         * test thread.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        final String token;

        Team(int port, String token) throws Exception {
            super(new URI("ws://127.0.0.1:" + port + "/"));
            this.token = token;
            // The test fails at once if the socket doesn't open; the team then announces itself
            // online.
            assertTrue(connectBlocking());
            send("online", "{\"online\":true,\"info\":true}");
        }

        void send(String type, String message) {
            // The message is spliced in raw, so it must already be valid JSON text; event is fixed
            // to 1.
            send("{\"type\":\"" + type + "\",\"event\":1,\"token\":\"" + token + "\",\"message\":" + message + "}");
        }

        /**
         * True once any received frame contains the text, matched as a plain substring.
         */
        boolean got(String part) {
            for (String f : frames) if (f.contains(part)) return true;
            return false;
        }

        @Override public void onMessage(String frame) { frames.add(frame); }
        @Override public void onOpen(ServerHandshake h) {}
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}
    }
}
