package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.websockets.ChatSlave;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the stand-in game server, started fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GameServer server;
    private static String socketUri;

    @Before
    public void startServer() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        server = new GameServer(0, 0);
        server.start();
        // The app is pointed at this server's ports, and its singletons outlive a test: the
        // WebSocket master starts anew for each one and restarts its socket on the server's port.
        ServerUrlMapper.SERVERNAME = "http://127.0.0.1:" + server.httpPort();
        for (String field : new String[]{"instance", "wsChatURI"}) {
            Field f = WebSocketMaster.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        socketUri = "ws://127.0.0.1:" + server.wsPort() + "/";
    }

    @After
    public void stopServer() throws Exception {
        Field instance = WebSocketMaster.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((WebSocketMaster) instance.get(null)).disconnect();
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

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    protected static <A extends Activity> A launch(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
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
                && next[0].getComponent().getClassName().equals(expected.getName()));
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
}
