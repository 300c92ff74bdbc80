/*
 * Per-connection handler between a game-side master and the AbstractSocketClient held in sender.
 * It receives the client's open and close callbacks and runs a 10-second reconnect timer while the
 * connection is down and reconnecting is allowed. Sending, queueing, counting and disconnecting
 * are forwarded to sender. login and logout are final, so the timer and isLoggedIn always change
 * together with doLogin and doLogout. addGeneralDataNeededForEachRequest stamps the event id and
 * token into each outgoing JSON, preferring the one-shot overrides.
 */
package com.dorvario.espotowebsocket;

import android.util.Log;

import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.interfaces.ISocketConnectionHandler;
import com.dorvario.espotowebsocket.interfaces.ISocketObserver;
import com.dorvario.espotowebsocket.model.SocketMessage;
import com.dorvario.esptotcore.timer.AbstractTimer;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractWebSocketSlave implements ISocketConnectionHandler, ISocketObserver, IOnSocketMessage, AbstractSocketClient.IOnSocketRestartConnectionListener {

    private static final String LOG_TAG = AbstractWebSocketSlave.class.getName();

    public abstract boolean allowReconnect();
    protected abstract void doLogin(String token, int eventId);
    protected abstract void doLogout(String token, int eventId);
    public abstract int getEventId();
    public abstract String getToken();
    protected abstract void shouldDoOnOpen();

    protected static final String KEY_EVENT = "event";
    private static final String KEY_TOKEN = "token";

    /**
     * One-shot overrides: the next call to addGeneralDataNeededForEachRequest uses them and resets
     * them to null.
     */
    protected String TOKEN_TO_USE_ONCE = null;
    protected Integer EVENT_ID_TO_USE_ONCE = null;

    protected final Object wsMessageMutex = new Object();

    private boolean isLoggedIn = false;

    protected AbstractSocketClient sender;

    private AbstractTimer timer;

    protected LinkedList<IOnSocketMessage> wsMessageListener = new LinkedList<>();

    protected AbstractWebSocketSlave() {

    }

    @Override
    public void onOpen() {
        // The timer is stopped because the link is back. shouldDoOnOpen runs only after login,
        // letting the subclass restore its session on a new connection.
        stopReconnectTimer();

        if(isLoggedIn)
            shouldDoOnOpen();
    }

    @Override
    public void onClose() {
        Log.e(LOG_TAG, "Connection lost-need reconnect");
        // startReconnectTimer still checks allowReconnect and isConnected before it schedules
        // anything.
        startReconnectTimer();
    }

    @Override
    public void registerSocketMessageListener(IOnSocketMessage iOnWebSocketMessageListener) {
        synchronized (wsMessageMutex) {
            // Keeps at most one listener: registering a new one drops any earlier one.
            wsMessageListener.clear();
            wsMessageListener.add(iOnWebSocketMessageListener);
        }
    }

    @Override
    public void unregisterSocketMessageListener(IOnSocketMessage iOnWebSocketMessageListener) {
        synchronized (wsMessageMutex) {
            wsMessageListener.remove(iOnWebSocketMessageListener);
        }
    }

    public boolean isConnected() {
        // False when no client has been assigned yet.
        return sender != null && sender.isConnected.get();
    }

    public final void login(String token, int eventId) {
        // The timer starts first so a login while disconnected still leads to a reconnect.
        // isLoggedIn is set even without a connection, so onOpen later calls shouldDoOnOpen.
        startReconnectTimer();

        if(isConnected())
            doLogin(token, eventId);

        isLoggedIn = true;
    }

    public final void logout(String token, int eventId) {
        stopReconnectTimer();

        doLogout(token, eventId);
        isLoggedIn = false;
    }

    private void startReconnectTimer() {
        // A new timer is made only when none is running; a finished timer is stopped and cleared
        // before it is replaced.
        if(timer == null || !timer.isRunning()) {
            stopReconnectTimer();

            if(allowReconnect() && !isConnected()) {
                // Built with a 10000 ms delay; its onPerform asks the client to reconnect.
                timer = new AbstractTimer(10000L) {
                    @Override
                    public void onPerform() {
                        Log.e(LOG_TAG, "Trying to reconnect to WebSocket after 10 seconds.");
                        reconnectSocket();
                    }
                };
                timer.start();
            }
        }
    }

    protected void stopReconnectTimer() {
        // Nulling the field lets startReconnectTimer tell "no timer" apart from a stopped one.
        if(timer != null) {
            timer.stop();
            timer = null;
        }
    }

    public int getMessageCountInQueue() {
        if(sender != null)
            return sender.count();
        return 0;
    }

    public void sendPlainText(SocketMessage msg) {
        // This and the next three forwarders need sender to be assigned first.
        sender.sendMessage(msg);
    }

    public void addMessageToQueueIfNotDouble(SocketMessage msg) {
        sender.addMessageToQueueIfNotDouble(msg);
    }

    public void disconnect() {
        sender.disconnect();
    }

    public void reconnectSocket() {
        sender.reconnectSocket();
    }

    /**
     * Synchronized so two messages built at the same time cannot both take the same one-shot
     * value. For example, with EVENT_ID_TO_USE_ONCE set to 7, the first message gets event 7 and
     * the next gets getEventId().
     */
    protected synchronized JSONObject addGeneralDataNeededForEachRequest(JSONObject msg) {
        try {
            if(getToken() == null) {
                // A null token is only logged. org.json's put with a null value removes the key,
                // so such a message goes out without a token.
                Log.e(LOG_TAG, "+++++token is null+++++");
            }

            if(EVENT_ID_TO_USE_ONCE != null) {
                msg.put(KEY_EVENT, EVENT_ID_TO_USE_ONCE);
                EVENT_ID_TO_USE_ONCE = null; //clear, use only once
            } else {
                msg.put(KEY_EVENT, getEventId());
            }

            if(TOKEN_TO_USE_ONCE != null) {
                msg.put(KEY_TOKEN, TOKEN_TO_USE_ONCE);
                TOKEN_TO_USE_ONCE = null; //clear, use only once
            } else {
                msg.put(KEY_TOKEN, getToken());
            }
        } catch (JSONException e) {
            // If a put fails, the error is logged and msg is returned with only the fields written
            // so far.
            Log.e(LOG_TAG, "", e);
        }

        return msg;
    }

}
