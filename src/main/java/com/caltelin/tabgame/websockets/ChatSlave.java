/*
 * Connects the app to the event's WebSocket chat server, turning app actions into JSON requests
 * and incoming messages into local state. Every outgoing request is wrapped by
 * addGeneralDataNeededForEachRequest and handed either to sendPlainText or to
 * addMessageToQueueIfNotDouble of the base class. onTextMessage reads each incoming message's
 * "type", hands it to a handler, and then passes the raw JSON to every registered message
 * listener. Teams, chat rooms, positions, chat online states and retry counts for corrupted
 * operator calls live in static concurrent maps that all instances share, while chat and
 * operator-call messages are written to SQLite through ChatDBHelper. Until doLogin has run, an
 * opened socket calls login. Afterwards each open sends an online message and, when both
 * preferences and master report a login, resends unsent messages, asks for the own team and
 * requests chat rooms since the last stored message time.
 */
package com.caltelin.tabgame.websockets;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.dorvario.espotowebsocket.AbstractWebSocketSlave;
import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.model.SocketMessage;
import com.dorvario.espotowebsocket.model.WebSocketChatroom;
import com.dorvario.espotowebsocket.model.WebSocketTeam;
import com.caltelin.tabgame.Chat;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.database.ChatDBHelper;
import com.caltelin.tabgame.model.TeamPosition;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.Connectivity;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket Slave implementation for TABTOUR. This is responsible to send and receive all required messages.
 */
public class ChatSlave extends AbstractWebSocketSlave {
    private static final String LOG_TAG = ChatSlave.class.getName();

    /**
     * Message keys
     */
    public static final String KEY_TEXT = "text";
    /**
     * Sender team id; when a message is stored, a value equal to the own team's id is rewritten to
     * -1, so the table marks own messages with -1 rather than with a team id.
     */
    public static final String KEY_FROM = "from";
    public static final String KEY_ONLINE = "online";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CHATTOKEN = "chattoken";
    /**
     * Written only into position messages, from Connectivity.isConnectedFast for the current
     * activity.
     */
    private static final String KEY_ISFASTCONN = "isfastconn";
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lng";
    private static final String KEY_ALTITUDE = "alt";
    private static final String KEY_SPEED = "speed";
    /**
     * Battery level as a rounded percentage, omitted from the position message when the rounded
     * value is negative.
     */
    private static final String KEY_BAT = "bat";
    public static final String KEY_CHATNAME = "chatname";
    public static final String KEY_CHATMEMBER = "chatmember";
    public static final String KEY_TIME = "time";
    public static final String KEY_INFO = "info";
    /**
     * Compared case-insensitively with the "key" field of an incoming error message; a match makes
     * the client drop the chat room named in the error data.
     */
    public static final String KEY_ERROR_CHAT_ROOM_EXISTS = "chat_room_exists";
    public static final String KEY_CHECKSUM = "checksum";
    public static final String KEY_MESSAGETOKEN = "messagetoken";
    /**
     * Always sent as true in opcall_all requests.
     */
    public static final String KEY_JUSTME = "just_me";
    public static final String KEY_TEAM_IDS = "team_ids";
    /**
     * Always sent as false in messages_all requests, so operator calls are requested separately
     * through opcall_all.
     */
    public static final String KEY_INCLUDE_OPCALLS = "include_opcalls";
    public static final String KEY_CHATONLINE = "chatonline";


    /**
     * Types of requests
     */
    public static final String TYPE_CHAT = "chat";
    /**
     * Incoming operator calls carry a checksum that is checked against the MD5 of their text
     * before anything is stored.
     */
    public static final String TYPE_OPCALL = "opcall";
    public static final String TYPE_CHAT_CREATE = "chat_create";
    public static final String TYPE_CHAT_UPDATE = "chat_update";
    public static final String TYPE_CHAT_DELETE = "chat_delete";
    public static final String TYPE_POSITION = "position";
    public static final String TYPE_TEAM = "team";
    /**
     * Sent as a request with an empty body on reconnect; the reply with the same type replaces
     * myTeam.
     */
    private static final String TYPE_TEAM_MY = "my_team";
    public static final String TYPE_ONLINE = "online";
    /**
     * Incoming error messages are routed to checkErrorMessage.
     */
    private static final String TYPE_ERROR = "error";

    /**
     * Team id of the operator; a chat room with at most two members that include this id is
     * treated as the operator room and never enters teamchat_mapping.
     */
    private static final int OPERATOR_ID = 0;

    /**
     * Team id to team, filled from team and online messages and read when naming teams in join and
     * leave notices; it is cleared on logout, and on full sync, which the calls in onTextMessage
     * never request.
     */
    public static ConcurrentHashMap<Integer, WebSocketTeam> teamname_mapping = new ConcurrentHashMap<>();
    /**
     * Chat token to chat room, holding only non-operator rooms; chatUpdated compares its stored
     * member list with each update to find joins and leaves.
     */
    public static ConcurrentHashMap<String, WebSocketChatroom> teamchat_mapping = new ConcurrentHashMap<>();
    /**
     * Team id to last known position; entries are only overwritten or cleared all at once by
     * resetTeamPositions.
     */
    public static ConcurrentHashMap<Integer, TeamPosition> teamposition_mapping = new ConcurrentHashMap<>();
    /**
     * Chat token to the last online flag seen, used by chatStatusUpdate to notice a change;
     * neither resetChat nor logout clears it.
     */
    private static ConcurrentHashMap<String, Boolean> teamchat_state_mapping = new ConcurrentHashMap<>();

    /**
     * Holds id 0 and an empty name until a my_team reply arrives, so leaveChatRoom and the
     * own-message check in storeChatMessageInDataBase use 0 until then.
     */
    private static WebSocketTeam myTeam = new WebSocketTeam(0, "", "", true, false);

    /**
     * Per instance: doLogin sets it and doLogout clears it, and shouldDoOnOpen uses it to choose
     * between logging in and resyncing.
     */
    private boolean didLogin = false;

    /**
     * Server time of a corrupted operator call to the number of times it has arrived corrupted;
     * isTransmittedCorrectly adds and removes entries.
     */
    private static ConcurrentHashMap<Long, Integer> brokenTransfer_mapping = new ConcurrentHashMap<>();

    /**
     * Creates the ChatClient for the given URI and registers this slave for messages and
     * connection events; the restart listener is registered only in onRestartSocketConnection.
     */
    public ChatSlave(String uri) {
        super();
        sender = new ChatClient(uri);
        sender.registerSocketMessageListener(this);
        sender.registerSocketConnectionListener(this);
    }

    @Override
    public String getToken() {
        return SettingsPreference.getToken();
    }

    @Override
    public int getEventId() {
        return SettingsPreference.getSelectedEvent();
    }

    /**
     * Only positions are cleared; team and chat maps have their own reset methods.
     */
    void resetTeamPositions() {
        teamposition_mapping.clear();
    }

    void resetTeams() {
        teamname_mapping.clear();
    }

    /**
     * Clears known rooms only; teamchat_state_mapping keeps its flags, so a room seen again later
     * can still report an online change.
     */
    void resetChat() {
        teamchat_mapping.clear();
    }

    void sendOnlineMessage(boolean online, boolean sendInfo) {
        sendOnlineMessageAsValidJSON(online, sendInfo);
    }

    /**
     * Builds {type: online, message: {online, info}}; doLogin passes info true, while reconnects
     * and logout pass false.
     */
    private void sendOnlineMessageAsValidJSON(boolean online, boolean sendInfo) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, TYPE_ONLINE);
            // The content object is attached before its fields are set; this works because the
            // outer object keeps the reference and serializes it only in toString below.
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_ONLINE, online);
            jsonObjectContentMessage.put(KEY_INFO, sendInfo);

            // Sent directly rather than queued, with an explicit false as the second SocketMessage
            // argument, the slot sendMessageAsValidJson fills from needEventConnection().
            super.sendPlainText(new SocketMessage(sendObject.toString(), false));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Sends a my_team request with an empty body; the server's reply is handled in onTextMessage
     * by storeMyTeamTemporarily.
     */
    private void sendMyTeamIdRequest() {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, TYPE_TEAM_MY);
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            super.sendPlainText(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * The Integer array becomes a JSON array in the same order, e.g. {3, 7} becomes [3,7] under
     * team_ids.
     */
    void createChatRoom(String chatName, Integer[] teamIDs) {
        createChatRoomAsValidJSON(chatName, new JSONArray(Arrays.asList(teamIDs)));
    }

    /**
     * Requests a room named "operator_call" whose only listed member is team 0; the server's
     * chat_create reply is what later stores the operator chat token.
     */
    private void createOperatorChatRoom() {
        JSONArray teamIDs;
        try {
            // Parsing the literal uses the JSONArray string constructor, which declares
            // JSONException, so it needs the try block even though the text is fixed.
            teamIDs = new JSONArray("[0]");
            createChatRoomAsValidJSON("operator_call", teamIDs);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Sends chat_create with the member ids and the room name; the room only enters local state
     * when the server answers with chat_create or chat_update.
     */
    private void createChatRoomAsValidJSON(String chatName, JSONArray teamIDs) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, TYPE_CHAT_CREATE);

            jsonObjectContentMessage.put(KEY_TEAM_IDS, teamIDs);
            jsonObjectContentMessage.put(KEY_CHATNAME, chatName);

            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            super.sendPlainText(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Asks the server to add the given teams to an existing room by its token; local membership
     * changes only when a chat_update arrives.
     */
    void chatChanged(String chatToken, Integer[] teamIDs) {
        sendChatTeamAddedAsValidJSON(chatToken, new JSONArray(Arrays.asList(teamIDs)));
    }

    private void sendChatTeamAddedAsValidJSON(String chatToken, JSONArray teamIDs) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            // The type is a literal here and is not one of the TYPE_ constants that onTextMessage
            // dispatches on.
            sendObject.put(KEY_TYPE, "chat_team_add");
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_CHATTOKEN, chatToken);
            jsonObjectContentMessage.put(KEY_CHATMEMBER, teamIDs);

            super.sendPlainText(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Removes only the own team, using myTeam's id at call time, which is still 0 if no my_team
     * reply has arrived.
     */
    void leaveChatRoom(String chatToken) {
        JSONArray ownTeamIDs;

        ownTeamIDs = new JSONArray(Collections.singletonList(myTeam.getId()));
        Log.d(LOG_TAG, "User left chatroom");
        sendChatTeamRemoveAsValidJSON(chatToken, ownTeamIDs);
    }

    /**
     * Same envelope as the add request, but typed chat_team_remove; the local room is dropped when
     * the update without the own team comes back.
     */
    private void sendChatTeamRemoveAsValidJSON(String chatToken, JSONArray teamIDs) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, "chat_team_remove");
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_CHATTOKEN, chatToken);
            jsonObjectContentMessage.put(KEY_CHATMEMBER, teamIDs);

            super.sendPlainText(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Writes a client-made notice line, such as a team joining or a room going offline, into the
     * chat table for the given room, with from set to the given team id, seen flags 0, and local
     * time used as both times.
     */
    private void setLocalMessage(WebSocketChatroom chatRoom, Integer from, String clientMessage) {
        Cursor cursor = null;

        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        ChatDBHelper dbhelper = null;

        try {
            // The current activity serves as the database context; any failure in this block,
            // including a null activity or a bad event id, is only logged and nothing is written.
            Activity activity = ActivityUtil.getCurrentActivity();
            dbhelper = new ChatDBHelper(activity);
            db = dbhelper.getWritableDatabase();
            long time = System.currentTimeMillis();
            values.put(ChatDBHelper.COLUMN_MESSAGE, clientMessage);
            values.put(ChatDBHelper.COLUMN_CHATTOKEN, chatRoom.getChatToken());
            values.put(ChatDBHelper.COLUMN_SEEN, 0);
            values.put(ChatDBHelper.COLUMN_SEEN_AS_OPCALL, 0);
            values.put(ChatDBHelper.COLUMN_IS_OPCALL, 0);
            values.put(ChatDBHelper.COLUMN_TIME, time);
            values.put(ChatDBHelper.COLUMN_TIME_SERVER, time);
            values.put(ChatDBHelper.COLUMN_FROM, from);
            // The inherited TOKEN_TO_USE_ONCE is used as the message token at most once and then
            // cleared, so only the first notice after doLogin gets it.
            if (TOKEN_TO_USE_ONCE != null) {
                values.put(ChatDBHelper.COLUMN_MESSAGETOKEN, TOKEN_TO_USE_ONCE);
                TOKEN_TO_USE_ONCE = null;
            }
            // The event id is a string in the event response and must parse as an int.
            values.put(ChatDBHelper.COLUMN_EVENT_ID, Integer.parseInt(EventPreference.getInstance().getEventResponse().getId_event()));
            // The existing-row lookup uses the settings token itself as message token; a match
            // turns this into an update of that row with from set to -1 instead of an insert.
            cursor = dbhelper.getEntryWithMessageToken(db, SettingsPreference.getToken());

            if (cursor.getCount() > 0) {
                values.put(ChatDBHelper.COLUMN_FROM, -1);
                db.update(ChatDBHelper.getDBName(), values, ChatDBHelper.COLUMN_MESSAGETOKEN + "=?", new String[]{SettingsPreference.getToken()});
            } else {
                db.insert(ChatDBHelper.getDBName(), null, values);
            }

            cursor.close();
            values.clear();
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            // The database is closed before its helper, and both are closed even when the write
            // failed.
            if (db != null) {
                db.close();
            }
            if (dbhelper != null) {
                dbhelper.close();
            }
        }
    }

    /**
     * Null-safe overload for chat_delete, where extractChatRoomFromMessage returns null on a
     * malformed message.
     */
    private void deleteChatRoom(WebSocketChatroom chatRoom) {
        if (chatRoom != null) {
            deleteChatRoom(chatRoom.getChatToken());
        }
    }

    /**
     * The room leaves teamchat_mapping before the database step, so it is gone from memory even if
     * deleting its stored messages fails.
     */
    void deleteChatRoom(String chatToken) {
        Log.d(LOG_TAG, "deleteChatRoom: " + chatToken);

        teamchat_mapping.remove(chatToken);

        ChatDBHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {
            Activity activity = ActivityUtil.getCurrentActivity();
            dbHelper = new ChatDBHelper(activity);
            db = dbHelper.getWritableDatabase();
            // Only messages of the currently selected event with this token are deleted.
            dbHelper.deleteChatMessagesByChatToken(db, SettingsPreference.getSelectedEvent(), chatToken);
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Handles chat_update: drops the room if the own team is no longer a member, ignores operator
     * rooms, treats unknown rooms as created, and otherwise posts one join or leave notice per
     * changed team before saving the new room.
     */
    private void chatUpdated(JSONObject json) {
        // Starts as removed; any member equal to the own team id clears it.
        boolean removedFromChat = true;

        WebSocketChatroom currentChat = extractChatRoomFromMessage(json);
        if (currentChat == null) {
            return;
        }

        for (Integer member : currentChat.getChatMember()) {
            if (member == myTeam.getId()) {
                removedFromChat = false;
            }
        }
        // Without the own team the room is deleted locally and the open Chat screen, if any, is
        // told to drop it.
        if (removedFromChat) {
            deleteChatRoom(currentChat.getChatToken());
            if (ActivityUtil.getCurrentActivity() instanceof Chat) {
                ((Chat) ActivityUtil.getCurrentActivity()).deleteChatroom(currentChat.getChatToken());
            }
            return;
        }

        // Operator rooms, with at most two members including team 0, never produce notices or
        // enter teamchat_mapping.
        if (currentChat.getChatMember().size() <= 2 && currentChat.getChatMember().contains(0)) {
            return;
        }
        Activity currentActivity = ActivityUtil.getCurrentActivity();
        Chat chatActivity = null;
        if (currentActivity instanceof Chat) {
            chatActivity = (Chat) currentActivity;
        }
        // A token not yet known is handled like chat_create, so no join or leave notices are made
        // for it.
        if (teamchat_mapping.get(currentChat.getChatToken()) == null) {
            storeDataForCreatedChat(json);
            return;
        }
        ArrayList<Integer> newTeamList = currentChat.getChatMember();
        ArrayList<Integer> oldTeamList = teamchat_mapping.get(currentChat.getChatToken()).getChatMember();

        Log.d(LOG_TAG, "newTeamList: " + newTeamList + "\t in chatroom: " + currentChat.getChatName());
        Log.d(LOG_TAG, "oldTeamList: " + oldTeamList + "\t in chatroom: " + currentChat.getChatName());

        String notificationText;
        // A shorter list means teams left; equal or longer lists go to the added branch, so a swap
        // at equal size, e.g. old [1,2] and new [1,3], yields only the notice that 3 was added.
        if (newTeamList.size() < oldTeamList.size()) {
            // Leavers are old minus new: old [1,2,5] with new [1,5] leaves [2].
            ArrayList<Integer> teamsLeaving = new ArrayList<>(oldTeamList);
            for (int i = newTeamList.size() - 1; i >= 0; i--) {
                for (int j = oldTeamList.size() - 1; j >= 0; j--) {
                    if (newTeamList.get(i).equals(oldTeamList.get(j))) {
                        // oldTeamList.get returns an Integer, so this calls remove(Object) and
                        // deletes by value rather than by position.
                        teamsLeaving.remove(oldTeamList.get(j));
                    }
                }
            }
            for (int i = 0; i < teamsLeaving.size(); i++) {
                WebSocketTeam leavingTeam = teamname_mapping.get(teamsLeaving.get(i));
                // Falls back to the numeric id as text when the team is not in teamname_mapping.
                String teamName = (leavingTeam != null) ? leavingTeam.getName() : String.valueOf(teamsLeaving.get(i));
                if (chatActivity != null) {
                    notificationText = String.format(chatActivity.getString(R.string.chat_user_left), teamName, currentChat.getChatName());
                    chatActivity.addNotification(notificationText);
                }
                // set message in this chat
                String messageText = currentActivity.getString(R.string.chat_user_left_local);
                setLocalMessage(currentChat, teamsLeaving.get(i), messageText);
            }
        } else {
            // Added teams are new minus old; here remove(int) deletes by index, which stays valid
            // because i runs from the end. New [1,2,5] with old [1,5]: index 2 (5) and index 0 (1)
            // are removed, leaving [2].
            ArrayList<Integer> teamsAdded = new ArrayList<>(newTeamList);
            for (int i = newTeamList.size() - 1; i >= 0; i--) {
                for (int j = oldTeamList.size() - 1; j >= 0; j--) {
                    if (newTeamList.get(i).equals(oldTeamList.get(j))) {
                        teamsAdded.remove(i);
                    }
                }
            }
            for (int i = 0; i < teamsAdded.size(); i++) {
                WebSocketTeam addedTeam = teamname_mapping.get(teamsAdded.get(i));
                String teamName = (addedTeam != null) ? addedTeam.getName() : String.valueOf(teamsAdded.get(i));
                if (chatActivity != null) {
                    notificationText = String.format(chatActivity.getString(R.string.chat_user_added), teamName, currentChat.getChatName());
                    chatActivity.addNotification(notificationText);
                }
                // set message in this chat
                String messageText = currentActivity.getString(R.string.chat_user_added_local);
                setLocalMessage(currentChat, teamsAdded.get(i), messageText);
            }
        }

        // Runs before the put below, because chatStatusUpdate falls back to the stored room's
        // online flag; storing the new room first would make old and new equal and hide the
        // change.
        chatStatusUpdate(currentChat, chatActivity);

        // Replaces the stored room so the next update is compared with this member list.
        teamchat_mapping.put(currentChat.getChatToken(), currentChat);

        if (chatActivity != null) {
            chatActivity.refreshView();
        }
    }

    /**
     * Compares a room's online flag with the last one seen and, on a change, records it, writes an
     * activated or deactivated line from team 0, and tells the open Chat screen.
     */
    private void chatStatusUpdate(WebSocketChatroom currentChat, Chat chatActivity) {
        boolean currentStatus = currentChat.isChatOnline();
        boolean oldStatus;
        // get old status
        if (teamchat_state_mapping.get(currentChat.getChatToken()) != null) {
            oldStatus = teamchat_state_mapping.get(currentChat.getChatToken());
        } else if (teamchat_mapping.get(currentChat.getChatToken()) != null) {
            // if status is not in list yet, use old status in chatmapping
            oldStatus = teamchat_mapping.get(currentChat.getChatToken()).isChatOnline();
        } else {
            return;
        }

        if (oldStatus == currentStatus) {
            // no status change
            return;
        }
        // store new status
        teamchat_state_mapping.put(currentChat.getChatToken(), currentStatus);
        // oldStatus true means the room went from online to offline.
        if (oldStatus) {
            // chatroom has been deactivated
            setLocalMessage(currentChat, 0, TabtourApp.getAppContext().getString(R.string.chat_deactivated_local));
        } else {
            // chatroom has been activated
            setLocalMessage(currentChat, 0, TabtourApp.getAppContext().getString(R.string.chat_activated_local));
        }

        // The database line is written even when no Chat screen is open; only the screen update
        // depends on it.
        if (chatActivity != null) {
            if (oldStatus) {
                // chatroom has been deactivated
                chatActivity.deactivateChatRoom(currentChat);
            } else {
                // chatroom has been activated
                chatActivity.activateChatRoom(currentChat);
            }
        }
    }

    /**
     * The time is sent as a string in the opcall_all body.
     */
    void sendAllOpcallMessage(long lastTime) {
        sendAllOpcallMessageAsValidJSON(String.valueOf(lastTime));
    }

    /**
     * Requests all chat rooms with time one past the last stored message time, e.g. a stored 5000
     * sends 5001; the request is queued rather than sent directly.
     */
    void sendAllChatRoomMessage() {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {

            jsonObjectContentMessage.put(KEY_TIME, SettingsPreference.getLastMessageTime() + 1);

            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, "chat_all");
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            // Queued through addMessageToQueueIfNotDouble, like the other catch-up requests.
            super.addMessageToQueueIfNotDouble(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Asks for messages of one room from minTime on; an empty or null token sends nothing.
     */
    private void requestMissedMessages(long minTime, String chattoken) {
        if (chattoken == null || chattoken.isEmpty()) {
            return;
        }
        // if this message is from operator call room, we need to explicitly request for new operator call
        if (chattoken.equals(SettingsPreference.getOperatorChatToken())) {
            // The operator room also gets an opcall_all request from one past the last stored
            // operator-call time, since messages_all excludes operator calls.
            sendAllOpcallMessage(SettingsPreference.getLastOpcallTime() + 1);
        }
        requestMissedMessagesAsValidJSON(minTime, chattoken);
    }

    /**
     * Builds messages_all with time as a string, include_opcalls false and the room's token.
     */
    private void requestMissedMessagesAsValidJSON(long minTime, String chattoken) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, "messages_all");
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_TIME, String.valueOf(minTime));
            jsonObjectContentMessage.put(KEY_INCLUDE_OPCALLS, false);
            jsonObjectContentMessage.put(KEY_CHATTOKEN, chattoken);

            super.addMessageToQueueIfNotDouble(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Builds opcall_all with the given time string and just_me true.
     */
    private void sendAllOpcallMessageAsValidJSON(String lastTime) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {

            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, "opcall_all");
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_TIME, lastTime);
            jsonObjectContentMessage.put(KEY_JUSTME, true);

            super.addMessageToQueueIfNotDouble(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Acknowledges an operator call by its checksum, always against the operator chat token stored
     * in preferences.
     */
    private void sendOpcallReceivedMessageAsValidJSON(String checksumAsString) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, "opcall_received");
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_CHECKSUM, checksumAsString);
            jsonObjectContentMessage.put(KEY_CHATTOKEN, SettingsPreference.getOperatorChatToken());

            super.sendPlainText(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * A null or empty checksum sends no acknowledgement.
     */
    void sendOPMessageReceived(String checksumAsString) {
        if (checksumAsString == null || checksumAsString.length() <= 0) {
            return;
        }
        sendOpcallReceivedMessageAsValidJSON(checksumAsString);
    }

    /**
     * Sends into the operator room, whose token comes from preferences.
     */
    void sendOPMessageText(SocketMessage infoMessage) {
        sendMessageAsValidJson(infoMessage, SettingsPreference.getOperatorChatToken());
    }

    void sendMessageText(SocketMessage infoMessage, String chattoken) {
        sendMessageAsValidJson(infoMessage, chattoken);
    }

    /**
     * Sends one chat message and stores it locally first; a null message does nothing.
     */
    private void sendMessageAsValidJson(SocketMessage infoMessage, String chattoken) {
        if (infoMessage == null) {
            return;
        }
        JSONObject sendObject = new JSONObject();
        JSONObject messageObject = new JSONObject();
        JSONObject currentSendObject = new JSONObject();
        JSONArray values = new JSONArray();
        try {
            sendObject.put(KEY_TYPE, TYPE_CHAT);
            currentSendObject.put(KEY_TYPE, TYPE_CHAT);
            // Both envelopes get the general request data; the returned object is the one used
            // from here on.
            sendObject = addGeneralDataNeededForEachRequest(sendObject);
            currentSendObject = addGeneralDataNeededForEachRequest(currentSendObject);

            // Message token is the settings token, an underscore and the current milliseconds,
            // e.g. token t1 at 1234 ms gives t1_1234; storeChatMessageInDataBase uses it to find
            // the row again when the server echoes the message.
            messageObject.put(KEY_MESSAGETOKEN, SettingsPreference.getToken() + "_" + System.currentTimeMillis());
            messageObject.put(KEY_CHATTOKEN, chattoken);
            messageObject.put(KEY_TEXT, infoMessage.getMessage());
            // The sender id comes from WebSocketMaster's own team, which
            // storeChatMessageInDataBase turns into -1 when it equals myTeam's id.
            messageObject.put(KEY_FROM, WebSocketMaster.getInstance().getMyTeam().getId());
            // Time 0 is stored as the server time and, not being greater than 0, leaves the last
            // message time in preferences unchanged.
            messageObject.put(KEY_TIME, 0);

            sendObject.put(KEY_MESSAGE, messageObject);
            // store message as array, so it can be saved in storeChatMessageInDataBase method
            values.put(0, messageObject);
            currentSendObject.put(KEY_MESSAGE, values);
            // The message is stored before it is queued, so it exists in the chat table even if
            // the send never happens.
            storeChatMessageInDataBase(currentSendObject);

            Log.d(LOG_TAG, "send: " + sendObject.toString());
            // The needEventConnection flag of the given message is carried into the queued one.
            super.addMessageToQueueIfNotDouble(new SocketMessage(sendObject.toString(), infoMessage.needEventConnection()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Sends a position only when event data exists and the location's accuracy value is at most
     * the event's minimum accuracy, e.g. accuracy 12 with limit 20 sends, 30 does not.
     */
    void sendPositionMessage(Location location, float batteryLevel) {
        Activity activity = ActivityUtil.getCurrentActivity();
        boolean fastConn = Connectivity.isConnectedFast(activity);
        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        if (eventResponse != null && location.getAccuracy() <= eventResponse.getPosSendMinAccuracy()) {
            sendPositionMessageAsValidJSON(location, batteryLevel, fastConn);
        }
    }

    private void sendPositionMessageAsValidJSON(Location location, float batteryLevel, boolean fastConn) {
        JSONObject jsonObjectContentMessage = new JSONObject();
        JSONObject jsonObjectFullMessage = new JSONObject();

        try {
            JSONObject sendObject = addGeneralDataNeededForEachRequest(jsonObjectFullMessage);
            sendObject.put(KEY_TYPE, TYPE_POSITION);
            sendObject.put(KEY_MESSAGE, jsonObjectContentMessage);

            jsonObjectContentMessage.put(KEY_LATITUDE, location.getLatitude());
            jsonObjectContentMessage.put(KEY_LONGITUDE, location.getLongitude());
            jsonObjectContentMessage.put(KEY_ALTITUDE, location.getAltitude());
            jsonObjectContentMessage.put(KEY_SPEED, location.getSpeed());
            jsonObjectContentMessage.put(KEY_ISFASTCONN, fastConn);

            // Battery fraction times 100, rounded: 0.374 gives 37, while -1 gives -100 and the
            // field is left out.
            float bl = Math.round(batteryLevel * 100);
            if (bl >= 0) {
                jsonObjectContentMessage.put(KEY_BAT, bl);
            }

            // Positions are sent directly, not queued.
            super.sendPlainText(new SocketMessage(sendObject.toString()));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Reads the rows ChatDBHelper reports as unsent for the current event and queues each again as
     * a chat request with its stored message token, room token and text.
     */
    private void checkUnsentMessages() {
        ChatDBHelper dbHelper = null;
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            Activity activity = ActivityUtil.getCurrentActivity();
            dbHelper = new ChatDBHelper(activity);
            db = dbHelper.getReadableDatabase();
            // Without event data nothing is read; the finally block still closes the opened
            // database.
            if (EventPreference.getInstance().getEventResponse() == null) {
                return;
            }
            cursor = dbHelper.getUnsentMessages(db, Integer.parseInt(EventPreference.getInstance().getEventResponse().getId_event()));
            while (cursor.moveToNext()) {
                JSONObject sendObject = new JSONObject();
                JSONObject messageObject = new JSONObject();

                sendObject.put(KEY_TYPE, TYPE_CHAT);

                sendObject = addGeneralDataNeededForEachRequest(sendObject);

                messageObject.put(KEY_MESSAGETOKEN, cursor.getString(cursor.getColumnIndex(ChatDBHelper.COLUMN_MESSAGETOKEN)));
                messageObject.put(KEY_CHATTOKEN, cursor.getString(cursor.getColumnIndex(ChatDBHelper.COLUMN_CHATTOKEN)));
                messageObject.put(KEY_TEXT, cursor.getString(cursor.getColumnIndex(ChatDBHelper.COLUMN_MESSAGE)));
                sendObject.put(KEY_MESSAGE, messageObject);
                Log.d(LOG_TAG, "send: " + sendObject.toString());
                // Each row is queued through addMessageToQueueIfNotDouble, so a request identical
                // to one already queued is not added again.
                super.addMessageToQueueIfNotDouble(new SocketMessage(sendObject.toString()));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while checking unsend messages. ", e);
        } finally {
            // The cursor is closed before the database on every path.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Parses a WebSocket Team from the received JSON message and stores it as the own team,
     * also in the WebSocketMaster.
     *
     * @param message JSON object of the received message
     */
    private void storeMyTeamTemporarily(JSONObject message) {
        // A null message leaves myTeam unchanged.
        if (message == null) {
            return;
        }
        try {
            JSONObject values = message.getJSONObject(KEY_MESSAGE);
            int teamID = values.getInt("teamid");
            String teamName = values.getString("teamname");
            String logoURL = values.getString("icon");
            boolean visible = values.getBoolean("visible");
            boolean online = values.getBoolean("online");
            // Every field is required; if any is missing the exception is logged and the previous
            // myTeam stays in place.
            myTeam = new WebSocketTeam(teamID, teamName, logoURL, visible, online);
            WebSocketMaster.getInstance().setMyTeam(myTeam);
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Reads an array of team objects and upserts each by team id; with fullSync the map is first
     * emptied.
     */
    private void storeTeamMappingTemporarily(JSONObject message, boolean fullSync) {
        try {
            JSONArray values = message.getJSONArray(KEY_MESSAGE);
            if (fullSync) {
                teamname_mapping.clear();
            }
            WebSocketTeam currentMapping;
            if (values != null) {
                int length = values.length();
                // A malformed element throws and stops the loop; teams stored before it stay in
                // the map.
                for (int i = 0; i < length; i++) {
                    currentMapping = getWebSocketTeam(values, i);
                    int currentTeamID = getTeamID(values, i);
                    teamname_mapping.put(currentTeamID, currentMapping);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Reads teamid from the i-th array element, which must be a JSON object or the cast fails.
     */
    private static int getTeamID(JSONArray values, int i) throws JSONException {
        return ((JSONObject) values.get(i)).getInt("teamid");
    }

    /**
     * Builds a team from one array element; teamid, teamname, icon, visible and online are all
     * required.
     */
    private static WebSocketTeam getWebSocketTeam(JSONArray values, int i) throws JSONException {
        int teamID = ((JSONObject) values.get(i)).getInt("teamid");
        String teamName = ((JSONObject) values.get(i)).getString("teamname");
        String logoURL = ((JSONObject) values.get(i)).getString("icon");
        boolean visible = ((JSONObject) values.get(i)).getBoolean("visible");
        boolean online = ((JSONObject) values.get(i)).getBoolean("online");
        return new WebSocketTeam(teamID, teamName, logoURL, visible, online);
    }

    /**
     * Unlike team messages, an online message carries a single team object, which is upserted by
     * its id.
     */
    private static void storeTeamOnlineState(JSONObject message, boolean fullSync) {
        try {
            // With fullSync the map is emptied before parsing, so a malformed message would still
            // leave it empty.
            if (fullSync) {
                teamname_mapping.clear();
            }
            JSONObject values = message.getJSONObject(KEY_MESSAGE);
            if (values != null) {
                int id = values.getInt("teamid");
                String teamName = values.getString("teamname");
                String logoURL = values.getString("icon");
                boolean visible = values.getBoolean("visible");
                boolean online = values.getBoolean("online");
                teamname_mapping.put(id, new WebSocketTeam(id, teamName, logoURL, visible, online));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Reads an array of positions and overwrites each team's entry; a malformed element stops the
     * loop, keeping earlier ones.
     */
    private static void storeTeamPositionTemporarily(JSONObject message) {
        try {
            JSONArray positions = message.getJSONArray(KEY_MESSAGE);
            if (positions != null) {
                int l = positions.length();
                for (int i = 0; i < l; i++) {
                    int teamid = ((JSONObject) positions.get(i)).getInt("teamid");
                    double lat = ((JSONObject) positions.get(i)).getDouble("lat");
                    double lng = ((JSONObject) positions.get(i)).getDouble("lng");
                    double alt = ((JSONObject) positions.get(i)).getDouble("alt");
                    boolean visible = ((JSONObject) positions.get(i)).getBoolean("visible");
                    teamposition_mapping.put(teamid, new TeamPosition(lat, lng, alt, visible));
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Returns null when the body or its name, token or online flag is missing; the member list is
     * optional and becomes empty when absent.
     */
    public static WebSocketChatroom extractChatRoomFromMessage(JSONObject message) {
        WebSocketChatroom currentChatroom;
        currentChatroom = null;
        try {
            JSONObject values = message.getJSONObject(KEY_MESSAGE);
            if (values != null) {
                ArrayList<Integer> tempArrayList = new ArrayList<>();
                String chatName = values.getString(KEY_CHATNAME);
                String chatID = values.getString(KEY_CHATTOKEN);
                boolean chatOnline = values.getBoolean(KEY_CHATONLINE);
                JSONArray chatMembers = values.optJSONArray(KEY_CHATMEMBER);
                if (chatMembers != null) {
                    for (int i = 0; i < chatMembers.length(); i++) {
                        // optInt turns a non-numeric member into 0.
                        tempArrayList.add(chatMembers.optInt(i));
                    }
                }

                currentChatroom = new WebSocketChatroom(chatName, chatID, chatOnline, tempArrayList);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
        return currentChatroom;
    }

    /**
     * Handles chat_create, and unknown rooms in chat_update, by requesting messages the room may
     * have missed and then storing either the operator token or the room.
     */
    private void storeDataForCreatedChat(JSONObject message) {
        WebSocketChatroom newChatroom;
        newChatroom = extractChatRoomFromMessage(message);
        if (newChatroom != null) {
            // check if we have messages in this room and if so, load messages starting from last received message
            long minTime = ChatDBHelper.getLastMessageTime(TabtourApp.getAppContext(), SettingsPreference.getSelectedEvent(), newChatroom.getChatToken()) + 1;
            requestMissedMessages(minTime, newChatroom.getChatToken());
            ArrayList<Integer> chatMembers = newChatroom.getChatMember();
            // An operator room only updates the stored operator chat token and stays out of
            // teamchat_mapping.
            if (chatMembers != null && chatMembers.size() <= 2 && chatMembers.contains(OPERATOR_ID)) {
                SettingsPreference.storeOperatorChatToken(newChatroom.getChatToken());
            } else {
                teamchat_mapping.put(newChatroom.getChatToken(), newChatroom);
                Activity currentActivity = ActivityUtil.getCurrentActivity();
                Chat activityInstance = null;
                if (currentActivity instanceof Chat) {
                    activityInstance = (Chat) currentActivity;
                }
                // Called after the put above, so a room without a recorded state produces no
                // status line.
                chatStatusUpdate(newChatroom, activityInstance);
            }
        }
    }

    /**
     * Stores each element of a message array as a chat row; without event data nothing is stored
     * at all.
     */
    private void storeChatMessageInDataBase(JSONObject message) {
        if (EventPreference.getInstance().getEventResponse() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        ChatDBHelper dbHelper = null;

        try {
            Activity activity = ActivityUtil.getCurrentActivity();
            dbHelper = new ChatDBHelper(activity);
            db = dbHelper.getWritableDatabase();
            JSONArray messages = message.getJSONArray(KEY_MESSAGE);
            if (messages != null) {
                int l = messages.length();
                String messageString;
                String currentChattoken;
                String messagetoken;
                int from;

                Log.d(LOG_TAG, "Number of messages to store: " + l);
                // Each element needs text, chattoken, messagetoken, from and time, or a
                // JSONException ends the loop and later elements are skipped.
                for (int i = 0; i < l; i++) {
                    messageString = ((JSONObject) messages.get(i)).getString(KEY_TEXT);
                    currentChattoken = ((JSONObject) messages.get(i)).getString(KEY_CHATTOKEN);
                    messagetoken = ((JSONObject) messages.get(i)).getString(KEY_MESSAGETOKEN);
                    // Local receive time, stored next to the server time.
                    long time = System.currentTimeMillis();

                    values.put(dbHelper.COLUMN_MESSAGE, messageString);
                    values.put(dbHelper.COLUMN_CHATTOKEN, currentChattoken);
                    values.put(dbHelper.COLUMN_SEEN, 0);
                    values.put(dbHelper.COLUMN_SEEN_AS_OPCALL, 0);
                    values.put(dbHelper.COLUMN_IS_OPCALL, 0);
                    values.put(dbHelper.COLUMN_TIME, time);
                    values.put(dbHelper.COLUMN_MESSAGETOKEN, messagetoken);
                    values.put(dbHelper.COLUMN_EVENT_ID, Integer.parseInt(EventPreference.getInstance().getEventResponse().getId_event()));
                    int myTeamID = (myTeam != null) ? myTeam.getId() : -1;
                    from = ((JSONObject) messages.get(i)).getInt(KEY_FROM);
                    // Own messages are stored with from -1, e.g. own id 4 and from 4 gives -1,
                    // while from 7 stays 7.
                    from = (from == myTeamID) ? -1 : from;
                    values.put(dbHelper.COLUMN_FROM, from);
                    long serverTime = ((JSONObject) messages.get(i)).getLong(KEY_TIME);
                    values.put(dbHelper.COLUMN_TIME_SERVER, serverTime);
                    // The last stored time is overwritten for every message with a server time, in
                    // array order, so the last such element's time is the one that remains.
                    if (serverTime > 0) {
                        SettingsPreference.storeLastMessageTime(serverTime);
                    }

                    // The message token identifies a row, so a message that arrives twice is
                    // inserted only once.
                    Cursor cursor = dbHelper.getEntryWithMessageToken(db, messagetoken);
                    if (cursor.getCount() > 0) {
                        // entry is already in db: only a message from our own team updates the stored entry,
                        // messages from other teams are ignored
                        if (from == -1) {
                            values.put(dbHelper.COLUMN_FROM, -1);
                            db.update(ChatDBHelper.getDBName(), values, ChatDBHelper.COLUMN_MESSAGETOKEN + "=?", new String[]{messagetoken});
                        }
                    } else {
                        db.insert(ChatDBHelper.getDBName(), null, values);
                    }

                    // The cursor and values are reset per element, since values is reused for the
                    // next message.
                    cursor.close();
                    values.clear();
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Stores each operator call as a row in the operator room with from 0 and is_opcall 1,
     * inserting only when no row has the same text and server time.
     */
    private void storeOperatorCallMessageInDataBase(JSONObject message) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        ChatDBHelper dbHelper = null;

        try {
            Activity activity = ActivityUtil.getCurrentActivity();
            dbHelper = new ChatDBHelper(activity);
            db = dbHelper.getWritableDatabase();
            JSONArray messages = message.getJSONArray(KEY_MESSAGE);
            if (messages != null) {
                int l = messages.length();
                String messageString;
                String checksumString;
                long serverTime;
                for (int i = 0; i < l; i++) {
                    messageString = ((JSONObject) messages.get(i)).getString(KEY_TEXT);
                    checksumString = ((JSONObject) messages.get(i)).getString(KEY_CHECKSUM);
                    serverTime = ((JSONObject) messages.get(i)).getLong(KEY_TIME);
                    long currentTime = System.currentTimeMillis();

                    // The last operator-call time advances for every element, even one that turns
                    // out to be a duplicate.
                    SettingsPreference.storeLastOpcallTime(serverTime);

                    values.put(dbHelper.COLUMN_MESSAGE, messageString);
                    values.put(dbHelper.COLUMN_CHECKSUM, checksumString);
                    values.put(dbHelper.COLUMN_CHATTOKEN, SettingsPreference.getOperatorChatToken());
                    values.put(dbHelper.COLUMN_SEEN, 0);
                    values.put(dbHelper.COLUMN_SEEN_AS_OPCALL, 0);
                    values.put(dbHelper.COLUMN_IS_OPCALL, 1);
                    values.put(dbHelper.COLUMN_TIME, currentTime);
                    values.put(dbHelper.COLUMN_TIME_SERVER, serverTime);
                    values.put(dbHelper.COLUMN_FROM, 0);
                    // The event id comes from the selected event in preferences rather than from
                    // the event response.
                    values.put(dbHelper.COLUMN_EVENT_ID, SettingsPreference.getSelectedEvent());

                    // Duplicates are found by text and server time, not by checksum.
                    Cursor cursor = dbHelper.getOpCallWithServerTimeAndMessage(db, messageString, String.valueOf(serverTime));
                    if (cursor.getCount() <= 0) {
                        db.insert(ChatDBHelper.getDBName(), null, values);
                    }
                    cursor.close();
                    values.clear();
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Checks only the first element of an operator-call array; an empty array or a JSON error
     * counts as correct.
     */
    private boolean isTransmittedCorrectly(JSONObject message) {
        try {
            Long currentTime;
            String messageString;
            String checksumString;
            JSONArray messages = message.getJSONArray(KEY_MESSAGE);
            if (messages.length() > 0) {
                messageString = ((JSONObject) messages.get(0)).getString(KEY_TEXT);
                checksumString = ((JSONObject) messages.get(0)).getString(KEY_CHECKSUM);
                currentTime = ((JSONObject) messages.get(0)).getLong(KEY_TIME);

                // The text's MD5 string must equal the server checksum exactly.
                String encMsg = Util.getMD5EncryptedString(messageString);
                if (!encMsg.equals(checksumString)) {
                    // md5-encoding of message-string and checksum string from server are not equal which means the opcall-message
                    // was transmitted with errors. we need request it again anyway
                    Integer currentCount = 1;
                    if (!brokenTransfer_mapping.containsKey(currentTime)) {
                        // if current time is not in mapping yet, just put it in the mapping to store the retries
                        // so when this function is called more often with the corrupted combination of time-String, messageString, checksumString
                        // we can retry to get a non-corrupted operatorcall
                        brokenTransfer_mapping.put(currentTime, currentCount);
                    } else {
                        currentCount = brokenTransfer_mapping.get(currentTime) + 1;
                        brokenTransfer_mapping.put(currentTime, currentCount);
                    }
                    Log.i(LOG_TAG, "Number of retries to receive a non corrupt operatorcall: " + currentCount);
                    // Each mismatch for the same server time raises its count; were the limit 3,
                    // the first two arrivals return false and the third is accepted as is.
                    if (currentCount >= Constants.MAX_RETRY_FAILED_TRANSFER) {
                        // we have reached the max number of retries to receive a non-corrupted operatorcall with the current time-String
                        // so we can consider this message as correctly transmitted, so we can store it with the current content
                        // and remove "this message" from the retry mapping
                        brokenTransfer_mapping.remove(currentTime);
                        return true;
                    }
                    return false;
                }
                // A correct arrival clears any earlier failure count for that server time.
                if (brokenTransfer_mapping.containsKey(currentTime)) {
                    brokenTransfer_mapping.remove(currentTime);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        return true;
    }

    /**
     * Asks again for operator calls from the first element's own server time, without the +1 used
     * elsewhere.
     */
    private void requestForNewOpcall(JSONObject message) {
        try {
            JSONArray messages = message.getJSONArray(KEY_MESSAGE);
            if (messages.length() > 0) {
                long currentTime = ((JSONObject) messages.get(0)).getLong(KEY_TIME);
                sendAllOpcallMessage(currentTime);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Only a chat_room_exists error deletes a room; any other error, or a parse failure, leaves
     * the token empty.
     */
    private void checkErrorMessage(JSONObject message) {
        if (message == null) {
            return;
        }
        String chatToken = "";
        try {
            String errorKey = message.getString("key");
            if (errorKey.equalsIgnoreCase(KEY_ERROR_CHAT_ROOM_EXISTS)) {
                chatToken = message.getJSONObject("data").getString("token");
                deleteChatRoom(chatToken);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
        // The open Chat screen is told to delete a room for every error message, with an empty
        // token when none was found.
        if (ActivityUtil.getCurrentActivity() instanceof Chat) {
            ((Chat) ActivityUtil.getCurrentActivity()).deleteChatroom(chatToken);
        }
    }

    /**
     * Reconnecting needs a login in preferences and loaded event data; the connection state is
     * only logged.
     */
    @Override
    public boolean allowReconnect() {
        Log.d(LOG_TAG, "--SettingsPreference.isLoggedIn(): " + SettingsPreference.isLoggedIn());
        Log.d(LOG_TAG, "--EventResponse != null: " + (EventPreference.getInstance().getEventResponse() != null));
        Log.d(LOG_TAG, "--sender_isConnected: " + sender.isConnected.get());
        return SettingsPreference.isLoggedIn() && EventPreference.getInstance().getEventResponse() != null;
    }

    /**
     * The first open logs in; later opens announce online status and resync.
     */
    @Override
    protected void shouldDoOnOpen() {
        if (didLogin) {
            sendOnlineMessage(true, false);
            // The resync also needs WebSocketMaster to report a login, so on reconnect without it
            // only the online message goes out.
            if (SettingsPreference.isLoggedIn()) {
                if (WebSocketMaster.getInstance().isLoggedIn()) {
                    checkUnsentMessages();
                    sendMyTeamIdRequest();
                    sendAllChatRoomMessage();
                }
            }
        } else {
            login(SettingsPreference.getToken(), SettingsPreference.getSelectedEvent());
        }
    }

    /**
     * Type matching ignores case, and unknown types are only passed on to the listeners.
     */
    @Override
    public void onTextMessage(JSONObject messageJSON) {
        // check message type and let client logic handle it
        String type;
        try {
            type = messageJSON.getString(KEY_TYPE);
            if (TYPE_CHAT.equalsIgnoreCase(type)) {
                storeChatMessageInDataBase(messageJSON);
            } else if (ChatSlave.TYPE_OPCALL.equalsIgnoreCase(type)) {
                if (!isTransmittedCorrectly(messageJSON)) {
                    // as message is corrupted, we cancel the storing in database and
                    // request the operator call again
                    requestForNewOpcall(messageJSON);
                    // A corrupted operator call returns here, so neither storage nor the listeners
                    // see it.
                    return;
                }
                storeOperatorCallMessageInDataBase(messageJSON);
            } else if (TYPE_CHAT_CREATE.equalsIgnoreCase(type)) {
                storeDataForCreatedChat(messageJSON);
            } else if (TYPE_CHAT_UPDATE.equalsIgnoreCase(type)) {
                chatUpdated(messageJSON);
            } else if (TYPE_CHAT_DELETE.equalsIgnoreCase(type)) {
                WebSocketChatroom currentChatroom = extractChatRoomFromMessage(messageJSON);
                deleteChatRoom(currentChatroom);
            } else if (TYPE_POSITION.equalsIgnoreCase(type)) {
                storeTeamPositionTemporarily(messageJSON);
            } else if (TYPE_TEAM.equalsIgnoreCase(type)) {
                storeTeamMappingTemporarily(messageJSON, false);
            } else if (TYPE_TEAM_MY.equalsIgnoreCase(type)) {
                storeMyTeamTemporarily(messageJSON);
            } else if (TYPE_ONLINE.equalsIgnoreCase(type)) {
                storeTeamOnlineState(messageJSON, false);
            } else if (TYPE_ERROR.equalsIgnoreCase(type)) {
                checkErrorMessage(messageJSON);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }

        // Listeners run after the handler, so they see the stored state; this also happens after a
        // JSONException, since the catch does not return.
        synchronized (wsMessageMutex) {
            for (IOnSocketMessage message : wsMessageListener) {
                message.onTextMessage(messageJSON);
            }
        }
    }

    /**
     * Ignores empty tokens and event id 0; otherwise the token and event id go into the inherited
     * fields used once, and an online message with info follows.
     */
    @Override
    protected void doLogin(String token, int eventId) {
        if (token == null || token.length() <= 0 || eventId == 0) {
            return;
        }
        TOKEN_TO_USE_ONCE = token;
        EVENT_ID_TO_USE_ONCE = eventId;
        sendOnlineMessage(true, true);
        // Set after the online message, so the next open takes the resync path instead of logging
        // in again.
        didLogin = true;
        // check if opcall are allowed for this event
        // if so, create chatroom with operator
        if (EventPreference.getInstance().getEventResponse().getOpCallsAllowed()) {
            createOperatorChatRoom();
        }
    }

    @Override
    protected void doLogout(String token, int eventId) {
        if (token != null && token.length() > 0 && eventId != 0 && SettingsPreference.getToken() != null && SettingsPreference.getToken().length() > 0) {
            // the offline message is only sent when a token is stored in the preferences,
            // that means that prior to this logout there was a login
            TOKEN_TO_USE_ONCE = token;
            EVENT_ID_TO_USE_ONCE = eventId;
            sendOnlineMessage(false, false);
        }
        // Team and chat maps are cleared even when no offline message was sent; positions and room
        // states stay.
        resetTeams();
        resetChat();
        didLogin = false;
    }

    /**
     * Replaces the chat client with a new one connecting to the given URL and registers this slave
     * as listener on it.
     */
    @Override
    public void onRestartSocketConnection(String uri) {
        // we replace chat client variable with a new object and reregister all listener
        sender.unregisterSocketMessageListener(this);
        sender.unregisterWebSocketConnectionListener(this);
        // Clearing the old client's restart listener keeps it from calling back into this slave
        // after replacement.
        sender.registerSocketRestartListener(null);
        sender = new ChatClient(uri);
        // we have to register this instance as listener again, when we replaced the object
        // otherwise we won't get any incoming messages
        sender.registerSocketMessageListener(this);
        sender.registerSocketConnectionListener(this);
        // Unlike the constructor, this also registers the restart listener, so later restarts
        // reach this method again.
        sender.registerSocketRestartListener(this);
    }

}
