/*
 * Lazily created singleton that owns a ChatSlave and forwards each chat, login, position and room
 * operation to it. init() reads the websocket URI from the string resources, builds the slave and
 * logs in when the stored settings show a logged-in user with an event response. Every forwarding
 * method checks for a null slave, so calls made before init() has built it do nothing, and the
 * message count is 0.
 */
package com.caltelin.tabgame.websockets;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dorvario.espotowebsocket.AbstractWebSocketMaster;
import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.model.SocketMessage;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;

public class WebSocketMaster extends AbstractWebSocketMaster {

    private final static String LOG_TAG = WebSocketMaster.class.getName();

    /**
     * Created on first getInstance() call and never replaced afterwards.
     */
    private static WebSocketMaster instance;
    /**
     * Static, and its null value also decides whether init() builds a slave. When no application
     * context is available it stays null, so the next init() builds a new slave.
     */
    private static String wsChatURI = null;

    private ChatSlave chatSlave;


    public static WebSocketMaster getInstance() {
        if (instance == null) {
            instance = new WebSocketMaster();
        }

        return instance;
    }

    @Override
    protected void init() {
        if (wsChatURI == null) {
            Context appContext = TabtourApp.getAppContext();
            if (appContext != null) {
                wsChatURI = appContext.getString(R.string.target_websocket_uri);
            }
            Log.d(LOG_TAG, "init WebSocket: wsChatURI: " + wsChatURI);

            // Built even when the URI could not be read, in which case it receives null.
            chatSlave = new ChatSlave(wsChatURI);

            if (SettingsPreference.isLoggedIn()) {
                if (EventPreference.getInstance().getEventResponse() != null) {
                    // The third argument is true here, because the enclosing check has just
                    // confirmed a non-null event response.
                    login(SettingsPreference.getToken(),
                            SettingsPreference.getSelectedEvent(),
                            EventPreference.getInstance().getEventResponse() != null);
                }
            }
        }

    }

    @Override
    public void registerWebSocketMessageListener(IOnSocketMessage onSocketMessage) {
        if (chatSlave != null) {
            chatSlave.registerSocketMessageListener(onSocketMessage);
        }
    }

    @Override
    public void unregisterWebSocketMessageListener(IOnSocketMessage onSocketMessage) {
        if (chatSlave != null) {
            chatSlave.unregisterSocketMessageListener(onSocketMessage);
        }
    }

    @Override
    public void doLogin(String token, int eventId) {
        if (chatSlave != null) {
            chatSlave.login(token, eventId);
        }
    }

    @Override
    public void doLogout(String token, int eventId) {
        if (chatSlave != null) {
            chatSlave.logout(token, eventId);
        }
    }

    @Override
    public void disconnect() {
        if (chatSlave != null) {
            chatSlave.disconnect();
        }
    }

    @Override
    public void doReconnect() {
        if (chatSlave != null) {
            chatSlave.reconnectSocket();
        }
    }

    @Override
    public int getTotalMessageCountInQueue() {
        // The total counts only the chat slave's queue.
        return getChatMessageCountInQueue();
    }

    private int getChatMessageCountInQueue() {
        int chatMessageCount = 0;
        if (chatSlave != null) {
            chatMessageCount = chatSlave.getMessageCountInQueue();
        }
        return chatMessageCount;
    }


    public void sendOPMessageText(SocketMessage socketMessage) {
        if (chatSlave != null) {
            chatSlave.sendOPMessageText(socketMessage);
        }
    }

    public void sendOPMessageReceived(String socketMessage) {
        if (chatSlave != null) {
            chatSlave.sendOPMessageReceived(socketMessage);
        }
    }

    public void sendMessageText(SocketMessage socketMessage, String otherUserId) {
        if (chatSlave != null) {
            chatSlave.sendMessageText(socketMessage, otherUserId);
        }

    }

    public void createChatRoom(String chatId, Integer[] memberUserIds) {
        if (chatSlave != null) {
            chatSlave.createChatRoom(chatId, memberUserIds);
        }

    }

    public void leaveChatRoom(String chatId) {
        if (chatSlave != null) {
            chatSlave.leaveChatRoom(chatId);
        }
    }


    public void deleteChatRoom(String chatId) {
        if (chatSlave != null) {
            chatSlave.deleteChatRoom(chatId);
        }
    }

    public void chatRoomChanged(String chatId, Integer[] addUserIds) {
        if (chatSlave != null) {
            chatSlave.chatChanged(chatId, addUserIds);
        }
    }

    public void sendOnlineMessage(boolean online, boolean showOnMap) {
        if (chatSlave != null) {
            chatSlave.sendOnlineMessage(online, showOnMap);
        }

    }

    public void sendAllOpcallMessage(long time) {
        if (chatSlave != null) {
            // Unlike the other senders, this call is skipped whenever the slave reports it is not
            // connected.
            if (chatSlave.isConnected()) {
                chatSlave.sendAllOpcallMessage(time);
            }
        }

    }

    public void sendPositionMessage(Location location, float accuracy) {
        if (chatSlave != null) {
            chatSlave.sendPositionMessage(location, accuracy);
        }

    }

    /**
     * Clears the slave's team positions, teams and chat state, in that order.
     */
    public void clearMapping() {
        if (chatSlave != null) {
            chatSlave.resetTeamPositions();
            chatSlave.resetTeams();
            chatSlave.resetChat();
        }
    }

}
