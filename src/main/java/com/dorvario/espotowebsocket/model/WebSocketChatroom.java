/*
 * Plain holder for a chat room's name, token, online flag and list of member ids, with getters,
 * setters and a readable toString.
 */
package com.dorvario.espotowebsocket.model;

import java.util.ArrayList;

public class WebSocketChatroom {

    private static final String LOG_TAG = WebSocketChatroom.class.getName();

    /**
     * These defaults are overwritten by the only constructor, so no instance keeps them.
     */
    private String chatName = "";
    private String chatToken = "";
    private boolean chatOnline = true;
    private ArrayList<Integer> chatMember = new ArrayList<>();

    /**
     * Stores the caller's member list itself rather than a copy, so later changes the caller makes
     * to it show up here.
     */
    public WebSocketChatroom(String _chatName, String _chatToken, boolean _chatOnline, ArrayList<Integer> _chatMember)
    {
        this.chatName = _chatName;
        this.chatToken = _chatToken;
        this.chatOnline = _chatOnline;
        this.chatMember = _chatMember;
    }

    /**
     * Returns the live list; adding or removing ids through it changes this chatroom.
     */
    public ArrayList<Integer> getChatMember() {
        return chatMember;
    }

    public void setChatMember(ArrayList<Integer> _chatMember) {
        this.chatMember = _chatMember;
    }

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String _chatName) {
        this.chatName = _chatName;
    }

    public String getChatToken() {
        return chatToken;
    }

    public void setChatToken(String _chatToken) {
        this.chatToken = _chatToken;
    }

    public boolean isChatOnline() {
        return chatOnline;
    }

    public void setChatOnline(boolean _chatOnline) {
        this.chatOnline = _chatOnline;
    }

    @Override
    public String toString()
    {
        // The member list prints through ArrayList.toString, e.g. ids 1 and 2 give [1, 2].
        return "ChatName{ " + chatName + " } " +
                "ChatToken{ " + chatToken + " } " +
                "ChatOnline{ " + chatOnline + " } " +
                "ChatMember{ " + chatMember + " }";
    }

}
