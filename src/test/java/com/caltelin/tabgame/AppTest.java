package com.caltelin.tabgame;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltelin.tabgame.gps.DorvarioService;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.timer.RepetationTimer;
import com.caltelin.tabgame.websockets.ChatSlave;
import com.caltelin.tabgame.websockets.WebSocketMaster;
import com.dorvario.espotowebsocket.model.WebSocketTeam;
import com.ixtanix.android.vdarsdk.VDARCode;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the stand-in game server, started fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GameServer server;
    private static String socketUri;
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static ServiceController<DorvarioService> service;

    @Before
    public void startServer() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        server = new GameServer(0, 0);
        server.start();
        // The app is pointed at this server's free ports, and its singletons outlive a test: the
        // WebSocket master starts anew for each one and restarts its socket on the server's port.
        ServerUrlMapper.SERVERNAME = "http://127.0.0.1:" + server.httpPort();
        for (String f : new String[]{"instance", "wsChatURI"}) field("websockets.WebSocketMaster." + f).set(null, null);
        socketUri = "ws://127.0.0.1:" + server.wsPort() + "/";
        newProcess();
    }

    /**
     * The app's statics outlive a test (one sandbox runs them all): once the last messages have run,
     * the app starts as a new process would.
     */
    protected static void newProcess() throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idle();
        for (String t : new String[]{"eventUpdateTimer", "testDialogTimer"}) {
            if (field("BaseActivity." + t).get(null) != null) ((RepetationTimer) field("BaseActivity." + t).get(null)).stop();
        }
        Object[] values = {"MainActivity.hasVideoPlayed", false, "MainActivity.valueOfLaunchCountModified", false,
                "MainActivity.fireGetPersonController", true, "MainActivity.qrCheckInAtStart", "",
                "MainActivity.appWasStartingInOfflineMode", false, "BaseActivity.enableEventUpdateLoop", false,
                "BaseActivity.eventUpdateTimer", null, "BaseActivity.testDialogTimer", null, "BaseActivity.testDialog", null,
                "activities.HomeBackgroundActivity.isAppClosing", false, "AbstractServiceActivity.askedForGps", false,
                "system.ActivityUtil.currentActivity", null, "system.ActivityUtil.oldActivityName", null,
                "preferences.SettingsPreference.pref", null, "client.JsonClientQueue.instance", null,
                "client.JsonClientQueue.jsonQueueHandler", null, "client.JsonClientQueue.networkIsAvailable", new AtomicBoolean(),
                "model.lists.TGWaypointList.INSTANCE", null, "model.lists.MapEventList.INSTANCE", null,
                "client.monitor.IndicatorMonitor.INSTANCE", null, "ibeacon.IBeaconManager.instance", null,
                "usecasecontroller.AutoCheckInController.lastSentWaypoints", new ArrayList<>(),
                "websockets.ChatSlave.myTeam", new WebSocketTeam(0, "", "", true, false)};
        for (int k = 0; k < values.length; k += 2) field((String) values[k]).set(null, values[k + 1]);
        for (String p : new String[]{"Event", "Person", "PersonSettings", "PlayerInfo", "EventList", "QuestList",
                "ClientQueue", "WSClientQueue", "GameLog"}) field("preferences." + p + "Preference.instance").set(null, null);
        for (String m : new String[]{"teamname_mapping", "teamchat_mapping", "teamposition_mapping", "teamchat_state_mapping",
                "brokenTransfer_mapping"}) ((Map<?, ?>) field("websockets.ChatSlave." + m).get(null)).clear();
        ((List<?>) field("system.ActivityUtil.handlers").get(null)).clear();
        VDARSDKController.getInstance().unloadAll();
    }

    /** Robolectric runs no service: the location service the screens start and bind, set up as the system would. */
    protected static void locationService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DorvarioService.class),
                (service = Robolectric.buildService(DorvarioService.class).create()).get().onBind(null));
    }

    @After
    public void stopServer() throws Exception {
        // The screens leave (their timers would go on into the next test); a closing app would end the process.
        field("activities.HomeBackgroundActivity.isAppClosing").set(null, false);
        for (ActivityController<?> c : screens) {
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) try { step.run(); } catch (RuntimeException e) { /* already past it */ }
        }
        screens.clear();
        if (service != null) service.destroy();
        service = null;
        Object master = field("websockets.WebSocketMaster.instance").get(null);
        if (master != null) ((WebSocketMaster) master).disconnect();
        server.stop();
    }

    /** Lets the main looper run, its clock going on, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The static field "class.name" (class under com.caltelin.tabgame), made accessible. */
    protected static Field field(String name) throws ReflectiveOperationException {
        int dot = name.lastIndexOf('.');
        Field f = Class.forName("com.caltelin.tabgame." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    protected static <A extends Activity> A launch(Class<A> type, Intent intent) {
        return control(type, intent).get();
    }

    /** Like launch, keeping the screen's controller (closed after the test). */
    protected static <A extends Activity> ActivityController<A> control(Class<A> type, Intent intent) {
        boolean first = screens.isEmpty();
        // The host, as a phone: Bluetooth LE is there and on, and the network is reported once the app is up.
        if (first) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        ActivityController<A> activity = Robolectric.buildActivity(type, intent).setup();
        screens.add(activity);
        if (first) RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        if (socketUri != null) {
            // The first screen has made the WebSocket master (before any login): point it at the server.
            try {
                Field slave = WebSocketMaster.class.getDeclaredField("chatSlave");
                slave.setAccessible(true);
                ((ChatSlave) slave.get(WebSocketMaster.getInstance())).onRestartSocketConnection(socketUri);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            socketUri = null;
        }
        return activity;
    }

    /**
     * What the AR engine, once licensed, hands the AR view when its camera sees the image target
     * (none whose vision context the view set ignored). The SDK's licence stays in force
     * (unlicensed, the engine recognises nothing): tests begin behind it.
     */
    protected static void seeTarget(ARActivity ar, String target) {
        try {
            Field ignored = VDARSDKController.class.getDeclaredField("ignored");
            ignored.setAccessible(true);
            if (((Set<?>) ignored.get(VDARSDKController.getInstance())).contains(target)) return;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        VDARContext context = VDARSDKController.getInstance().getContext(target);
        if (context == null) context = new VDARContext(target);
        ar.onEnterContext(context);
        ar.onExitContext(context);
    }

    /** What the licensed AR engine hands the AR view when its camera sees the code (QR, barcode). */
    protected static void seeCode(ARActivity ar, String code) {
        ar.onCodesRecognized(new ArrayList<>(Collections.singletonList(new VDARCode(code, false))));
    }

    /** The launcher's intent: Player from MAIN/LAUNCHER. */
    protected static Player startPlayer() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(Player.class, intent);
    }

    /** Waits for the activity to start another screen and launches that screen. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A follow(Activity from, Class<A> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(expected.getName()));
        return launch(expected, next[0]);
    }

    /** Every text the activity's window shows, one per line. */
    protected static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Ben (team 12, logged in before) starts the app, plays the main event and is at its start: the gate (101). */
    protected Player benAtHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("person-settings", 0).edit()
                .putString("loginToken", server.tokenFor("ben@demo.example")).commit();
        EasyEventSelection selection = follow(startPlayer(), EasyEventSelection.class);
        selection.findViewById(R.id.event_main).performClick();
        Player home = follow(selection, Player.class);
        waitFor(() -> home.findViewById(R.id.buttonQuestList).isShown());
        return home;
    }

    /**
     * Takes the photo or video the button asks for: take (TakePhoto/TakeVideo) wraps the capture
     * screen, which has the camera app write the file; then every result goes back to its caller.
     */
    protected static <T extends Activity, C extends Activity> void capture(Activity from, int button, Class<T> take, Class<C> captureScreen, String action) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.android.camera", "Camera");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        from.findViewById(button).performClick();
        T taker = follow(from, take);
        C capture = follow(taker, captureScreen);
        Intent shot;
        do shot = shadowOf(capture).getNextStartedActivityForResult().intent; while (!action.equals(shot.getAction()));
        Object out = shot.getExtras().get(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out instanceof Uri ? ((Uri) out).getPath() : (String) out)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(capture).receiveResult(shot, Activity.RESULT_OK, null);
        back(capture, taker);
        back(taker, from);
    }

    /** Hands the result of a screen started for a result back to the screen that started it. */
    protected static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Android's media scanner, which the platform asks to turn the camera's file:// target into a content URI. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
