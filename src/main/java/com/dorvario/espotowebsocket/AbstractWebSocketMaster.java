/*
 * Base for an object that drives socket connections through subclass hooks and keeps a login flag
 * around them. login forwards to doLogin only with a non-empty token, a non-zero eventId, a known
 * user and no current login. reconnect forwards to doReconnect only while logged in. The class
 * also holds the player's current team.
 */
package com.dorvario.espotowebsocket;

import android.util.Log;

import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.model.WebSocketTeam;

public abstract class AbstractWebSocketMaster {

    private static final String LOG_TAG = AbstractWebSocketMaster.class.getName();

    private boolean isLoggedIn = false;
    /**
     * Default team with id 0 and empty strings until setMyTeam is called.
     */
    private WebSocketTeam myTeam = new WebSocketTeam(0, "", "", true, false);

    public AbstractWebSocketMaster() {
        // init() runs from the constructor before subclass field initialisers, so subclass fields
        // set in their declarations are still unset inside init().
        init();
    }

    protected abstract void init();
    public abstract void disconnect();

    public abstract void doLogin(String token, int eventId);
    public abstract void doLogout(String token, int eventId);
    public abstract void doReconnect();

    public abstract void registerWebSocketMessageListener(IOnSocketMessage iOnWebSocketMessageListener);
    public abstract void unregisterWebSocketMessageListener(IOnSocketMessage iOnWebSocketMessageListener);

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void login(String token, int eventId, boolean hasUser) {
        Log.d(LOG_TAG, "--do login: " + !isLoggedIn);
        if(token != null && !token.isEmpty() && eventId != 0 && hasUser && !isLoggedIn) {
            doLogin(token, eventId);
            // Set only after doLogin returns; if doLogin throws, the object stays logged out.
            isLoggedIn = true;
        }
    }

    public void logout(String token, int eventId) {
        // Sent whatever the current flag says; setLoggedOut clears the flag without sending
        // anything.
        doLogout(token, eventId);
        isLoggedIn = false;
    }

    public void setLoggedOut() {
        isLoggedIn = false;
    }

    public void reconnect() {
        if(!isLoggedIn)
            return;
        doReconnect();
    }

    public abstract int getTotalMessageCountInQueue();

    public void setMyTeam(WebSocketTeam myTeam) {
        this.myTeam = myTeam;
    }

    public WebSocketTeam getMyTeam() {
        return myTeam;
    }

}
