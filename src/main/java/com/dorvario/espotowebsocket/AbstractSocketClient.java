/*
 * WebSocket client base built on the nv-websocket-client library. The constructor creates the
 * socket, and open() decides what to do from the socket's current state. After each disconnect the
 * client retries up to ten times, 500 ms apart, and it also reopens when the network receiver
 * reports connectivity. Incoming text is parsed to JSON and handed to the subclass under
 * wsMessageMutex. Connection listeners get onOpen on the library's callback thread and onClose on
 * the main thread. After connecting, start() runs this object's run method, which is left to
 * subclasses, on a new thread. isConnected and isConnecting are atomic flags shared across those
 * threads.
 */
package com.dorvario.espotowebsocket;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.interfaces.ISocketConnectionHandler;
import com.dorvario.espotowebsocket.interfaces.ISocketObserver;
import com.dorvario.espotowebsocket.model.SocketMessage;
import com.dorvario.esptotcore.DorvarioCoreApplication;
import com.caltelin.tabgame.broadcastreceiver.NetworkStateReceiver;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSocketClient extends WebSocketAdapter implements Runnable, ISocketObserver {

    private static final String LOG_TAG = AbstractSocketClient.class.getSimpleName();

    private Context context;

    /**
     * Wait in milliseconds between a lost connection and the next reconnect attempt.
     */
    private static final int RECONNECT_DELAY = 500; //ms
    /**
     * Retry limit per run of failures; reconnects returns to 0 on every successful connect.
     */
    private static final int MAX_RECONNECTS = 10;

    private String wsURI = "";
    /**
     * Serialises incoming message handling with changes to wsMessageListener.
     */
    public final Object wsMessageMutex = new Object();
    public final Object messageQueueMutex = new Object();
    /**
     * Guards wsConnectionListener during registration and during the open and close notification
     * loops.
     */
    public final Object wsConnectionMutex = new Object();
    protected IOnSocketRestartConnectionListener wsRestartConnectionListener;
    protected LinkedList<IOnSocketMessage> wsMessageListener = new LinkedList<>();
    protected LinkedList<ISocketConnectionHandler> wsConnectionListener = new LinkedList<>();
    private WebSocket webSocket;
    /**
     * Never set to true here; only setRunning changes it. While it is false, open, onConnected and
     * reconnectSocket each start a new worker thread.
     */
    private boolean isRunning = false;
    /**
     * Stops a second connectAsynchronously from being issued while a handshake is still pending.
     */
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    public AtomicBoolean isConnected = new AtomicBoolean(false);

    private int reconnects = 0;

    public interface IOnSocketRestartConnectionListener {
        void onRestartSocketConnection(String wsURI);
    }

    public abstract void addMessageToQueueIfNotDouble(SocketMessage message);
    protected abstract SocketMessage getAndRemoveMessage(SocketMessage message);
    public abstract int count();
    protected abstract void onTextMessageLoopThrough(JSONObject message);
    protected abstract void sendMessage(SocketMessage message);
    protected abstract boolean messageCriteria(SocketMessage message);

    protected String getWsUri() {
        return wsURI;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The network receiver is registered before the socket exists. The connection timeout is 60000
     * ms. If creation fails, webSocket stays null, and open, sendTextMessage and disconnect then
     * do nothing with it.
     */
    public AbstractSocketClient(String serverURI) {
        this.wsURI = serverURI;

        initNetworkStateReceiver();

        try {
            WebSocketFactory webSocketFactory = new WebSocketFactory();
            webSocketFactory.setConnectionTimeout(60000);

            this.webSocket = webSocketFactory.createSocket(serverURI);
            this.webSocket.addListener(this);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to initiate websocket", e);
        }
    }

    /**
     * Synchronized so that concurrent callers, such as the network receiver and a reconnect
     * thread, see one state and issue at most one connect.
     */
    public synchronized void open() {
        if(this.webSocket != null) {
            final WebSocketState websocketState = webSocket.getState();
            switch (websocketState) {
                case CREATED:
                    Log.d(LOG_TAG, "State CREATED: " + wsURI);
                    // A freshly created socket is connected only if no connect is already in
                    // flight.
                    if(!isConnecting.get()) {
                        webSocket.connectAsynchronously();
                        isConnecting.set(true);
                    }
                    break;
                case CONNECTING:
                    Log.d(LOG_TAG, "State CONNECTING: " + wsURI);
                    // Brings the flag in line with a handshake that was started elsewhere.
                    isConnecting.set(true);
                    break;
                case OPEN:
                    Log.d(LOG_TAG, "State OPEN: " + wsURI);
                    // The socket is already open, so only the worker thread is missing.
                    if(!isRunning)
                        start();

                    break;
                case CLOSING:
                    Log.d(LOG_TAG, "State CLOSING:" + wsURI);
                    // Nothing is done while closing; a later open() call that finds the socket
                    // CLOSED recreates it.
                    break;
                case CLOSED:
                    Log.e(LOG_TAG, "State CLOSED: " + wsURI);
                    if(!isConnecting.get()) {
                        Log.d(LOG_TAG, "Reconnect to WS: " + wsURI);

                        try {
                            // A closed socket cannot connect again, so recreate() builds a new one
                            // from the old one's settings and it replaces the field.
                            webSocket = webSocket.recreate();
                            webSocket.connectAsynchronously();
                            isConnecting.set(true);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Could not recreate webSocket", e);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pushes the counter past the limit so the onDisconnected that follows does not schedule a
     * retry, and clears both flags before closing.
     */
    public void disconnect() {
        reconnects = MAX_RECONNECTS + 1;
        isConnected.set(false);
        isConnecting.set(false);
        if(webSocket != null) {
            webSocket.disconnect();
        }
        Log.d(LOG_TAG, "disconnecting");
    }

    private boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    /**
     * Reopens when disconnected; when already connected, it only restarts a worker that is not
     * running.
     */
    public void reconnectSocket() {
        if(!isConnected.get()) {
            open();
        } else {
            if(!isRunning()) {
                start();
            }
        }
    }

    public void sendTextMessage(String msg) {
        if(webSocket != null) {
            webSocket.sendText(msg);
        }
    }

    protected void start() {
        new Thread(this).start();
    }

    private void initNetworkStateReceiver() {
        // The receiver is registered on the application context; if that is not yet available,
        // reconnecting on network changes is skipped for this client.
        Context mAppContext = DorvarioCoreApplication.getAppContext();
        if(mAppContext != null) {
            Log.i(LOG_TAG, "initNetworkStateReceiver For WebSockets");

            NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
            networkStateReceiver.addListener(new NetworkStateReceiver.NetworkStateReceiverListener() {
                @Override
                public void networkAvailable() {
                    // Each network-available broadcast calls open(), which acts only according to
                    // the socket's state.
                    open();
                }

                @Override
                public void networkUnavailable() {
                }
            });

            mAppContext.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            Log.w(LOG_TAG, "initNetworkStateReceiver FAILED. Offline Uploader doesn't work correctly");
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        Log.d(LOG_TAG, "Connected to: " + wsURI);

        // Connected is set before listeners are notified, so their onOpen sees isConnected as
        // true. reconnects is then reset so a later drop gets the full ten retries.
        this.isConnected.set(true);
        onOpenLoopThrough();
        reconnects = 0;
        isConnecting.set(false);

        if(!isRunning)
            start();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        isConnected.set(false);
        isConnecting.set(false);
        // Acts on the current field, which is the socket that open() may have replaced.
        webSocket.disconnect();

        // notify the connection listeners on the main thread
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                onCloseLoopThrough();
            }
        }.obtainMessage().sendToTarget();

        // For example, drops one to ten each schedule a retry, and the eleventh only logs. After
        // disconnect() the counter goes from 11 to 12, so no retry follows.
        reconnects++;
        if(reconnects <= MAX_RECONNECTS) {
            Log.e(LOG_TAG, "connection lost - retry connect (" + reconnects + ") " + wsURI);

            // The sleep runs on its own thread so the library's callback thread is not blocked for
            // the delay.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged; the reconnect still happens, just
                        // sooner.
                        Log.e(LOG_TAG, "", e);
                    }
                    reconnectSocket();
                }
            });
            thread.start();
        } else {
            Log.d(LOG_TAG, "Connection to server lost - retry failed");
        }

    }

    protected void onOpenLoopThrough() {
        synchronized (wsConnectionMutex) {
            for(ISocketConnectionHandler socketListener : wsConnectionListener) {
                socketListener.onOpen();
            }
        }
    }

    protected void onCloseLoopThrough() {
        synchronized (wsConnectionMutex) {
            for(ISocketConnectionHandler socketListener : wsConnectionListener) {
                socketListener.onClose();
            }
        }
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        Log.e(LOG_TAG, "WS onError " + wsURI + " " + "\t" + cause.getMessage());

        // Any library error goes through disconnect(), which also stops automatic retries until a
        // successful connect resets the counter.
        disconnect();
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) throws Exception {
        Log.d(LOG_TAG, "=> wsURI: " + wsURI + " " + "\t" + "received: " + text);
        // Messages are handled one at a time, and listener registration waits until the current
        // message has been handled.
        synchronized (wsMessageMutex) {
            try {
                onTextMessageLoopThrough(new JSONObject(text));
            } catch (JSONException e) {
                // Text that is not a JSON object is logged and dropped.
                Log.e(LOG_TAG, "", e);
            }
        }
    }

    @Override
    public void registerSocketMessageListener(IOnSocketMessage messageSocketListener) {
        synchronized (wsMessageMutex) {
            // Remove before add keeps each listener once; registering it again moves it to the end
            // of the list.
            wsMessageListener.remove(messageSocketListener);
            wsMessageListener.add(messageSocketListener);
        }
    }

    @Override
    public void unregisterSocketMessageListener(IOnSocketMessage messageSocketListener) {
        synchronized (wsMessageMutex) {
            wsMessageListener.remove(messageSocketListener);
        }
    }

    public void registerSocketConnectionListener(ISocketConnectionHandler socketListener) {
        synchronized (wsConnectionMutex) {
            wsConnectionListener.remove(socketListener);
            wsConnectionListener.add(socketListener);
        }
    }

    public void unregisterWebSocketConnectionListener(ISocketConnectionHandler socketListener) {
        synchronized (wsConnectionMutex) {
            wsConnectionListener.remove(socketListener);
        }
    }

    public void registerSocketRestartListener(IOnSocketRestartConnectionListener socketListener) {
        // Holds a single listener; each call replaces the previous one.
        this.wsRestartConnectionListener = socketListener;
    }

}
