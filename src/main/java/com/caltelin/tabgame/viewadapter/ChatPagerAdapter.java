/*
 * Pages through chat rooms in a ViewPager, each page a list of messages read through a Cursor from
 * the Chat activity, which the context is cast to throughout. The room list is filled from
 * ChatSlave.teamchat_mapping and sorted by name ignoring case. When no room exists it holds one
 * placeholder room with EMPTY_TOKEN, which add drops and remove puts back. Each page's ListView is
 * tagged with its room token and its cursor, so refreshListView can find it and swap cursors, and
 * destroyItem can close the cursor when the page goes. Because getItemPosition returns
 * POSITION_NONE, every notifyDataSetChanged rebuilds all pages.
 */
package com.caltelin.tabgame.viewadapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvario.espotowebsocket.model.WebSocketChatroom;
import com.caltelin.tabgame.Chat;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.listadapter.ChatAdapter;
import com.caltelin.tabgame.websockets.ChatSlave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class ChatPagerAdapter extends PagerAdapter {

    private static final String LOG_TAG = "com.caltelin.tabgame.viewadapter.ChatPagerAdapter";
    private Context context;
    private LayoutInflater inflater;

    private ArrayList<WebSocketChatroom> wsRooms;

    private String noChatrooms;
    /**
     * Token marking the placeholder room shown when no real room exists.
     */
    private final static String EMPTY_TOKEN = "EMPTY_TOKEN";

    /**
     * When set, getCount reports Integer.MAX_VALUE and instantiateItem maps pager positions back
     * into the room list.
     */
    private boolean _isEndless = false;
    /**
     * When false, the placeholder page shows the deactivated empty-chat text.
     */
    private boolean chatsCanBeEdited;

    public ChatPagerAdapter(Context context, boolean chatsCanBeEdited) {
        this.context = context;
        this.chatsCanBeEdited = chatsCanBeEdited;
        noChatrooms = context.getString(R.string.chat_empty);
        wsRooms = new ArrayList<>();
        if (ChatSlave.teamchat_mapping.size() < 1) {
            WebSocketChatroom room = new WebSocketChatroom(noChatrooms, EMPTY_TOKEN, true, null);
            wsRooms.add(room);
        } else {
            Set<String> keyS = ChatSlave.teamchat_mapping.keySet();
            for (String key : keyS) {
                WebSocketChatroom room = ChatSlave.teamchat_mapping.get(key);
                wsRooms.add(room);
            }

            // Sorted by name ignoring case, so "beta" comes after "Alpha".
            Collections.sort(wsRooms, new Comparator<WebSocketChatroom>() {
                @Override
                public int compare(WebSocketChatroom chat1, WebSocketChatroom chat2) {
                    return chat1.getChatName().compareToIgnoreCase(chat2.getChatName());
                }
            });
        }
    }

    /**
     * A room whose token is already listed is not added again; the user is told and its index is
     * returned. Otherwise the room is appended at the end without re-sorting, the placeholder at
     * index 0 is dropped, and the new room count is returned: 1 when the first real room replaces
     * the placeholder.
     */
    public int add(WebSocketChatroom chatroom) {
        Log.d(LOG_TAG, "add chatroom: " + chatroom);
        for (int i = 0; i < wsRooms.size(); i++) {
            if (wsRooms.get(i).getChatToken().equals(chatroom.getChatToken())) {
                ((Chat) context).addNotification(context.getString(R.string.chat_add_chatroom_already_exists));
                Log.d(LOG_TAG, "This chatroom already exists. " + chatroom);
                return i;
            }
        }
        wsRooms.add(chatroom);
        if (wsRooms.get(0).getChatToken().equals(EMPTY_TOKEN)) {
            wsRooms.remove(0);
        }

        ((Chat) context).addNotification(String.format(context.getString(R.string.chat_add_chatroom), chatroom.getChatName()));
        notifyDataSetChanged();
        return getCount();
    }

    /**
     * Replaces the listed room that has the same token, keeping its place in the order.
     */
    public void update(WebSocketChatroom chatroom) {
        int position = getPositionByToken(chatroom.getChatToken());
        wsRooms.set(position, chatroom);
        notifyDataSetChanged();
    }

    /**
     * When only the last real room is left, the placeholder is appended first so the list never
     * becomes empty; with only the placeholder left, nothing happens. The user is told the removed
     * room's name.
     */
    public void remove(int position) {
        if (wsRooms.size() <= 1) {
            if (!wsRooms.get(0).getChatToken().equals(EMPTY_TOKEN)) {

                WebSocketChatroom room = new WebSocketChatroom(noChatrooms, EMPTY_TOKEN, true, null);
                wsRooms.add(room);
            } else {
                return;
            }
        }
        Log.d(LOG_TAG, "remove chatroom: " + wsRooms.get(position));
        ((Chat) context).addNotification(String.format(context.getString(R.string.chat_remove_chatroom), wsRooms.get(position).getChatName()));
        wsRooms.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Linear search by token; returns -1 when no room has it.
     */
    public Integer getPositionByToken(String token) {
        for (int i = 0; i < wsRooms.size(); i++) {
            if (wsRooms.get(i).getChatToken().equals(token)) {
                return i;
            }
        }
        return -1;
    }

    public boolean getChatRoomState(int position) {
        return wsRooms.get(position).isChatOnline();
    }

    public String getTokenByPosition(int position) {
        return wsRooms.get(position).getChatToken();
    }

    @Override
    public int getCount() {
        if (_isEndless)
            return Integer.MAX_VALUE;
        else
            return wsRooms.size();
    }

    /**
     * Pages are the RelativeLayout roots returned by instantiateItem.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == (RelativeLayout) o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        Cursor currentMessageCursor = ((Chat) context).getData(wsRooms.get(pos).getChatToken());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.chat_room_item, container, false);

        TextView deactivatedView = (TextView) layout.findViewById(R.id.chat_deactivated);
        // The deactivated label is filled and turned 45 degrees counter-clockwise.
        deactivatedView.setText(String.format(context.getString(R.string.chat_deactivated), "Chat"));
        deactivatedView.setRotation(-45);

        int position = pos;
        // With endless paging the pager position wraps into the room list: with 3 rooms, position
        // 7 maps to room 1.
        if (_isEndless && wsRooms.size() > 0) {
            if (pos % wsRooms.size() >= 0) {
                position = pos % wsRooms.size();
            } else {
                position = pos + wsRooms.size();
            }
        }

        ListView lv = (ListView) layout.findViewById(R.id.chat_list_view);
        // The token as plain tag lets refreshListView find this list with findViewWithTag; the
        // cursor goes under the chat_list_view key so it can be closed later.
        lv.setTag(wsRooms.get(position).getChatToken());
        lv.setTag(R.id.chat_list_view, currentMessageCursor);

        ChatAdapter chatAdapter = new ChatAdapter(context, currentMessageCursor);
        lv.setAdapter(chatAdapter);
        // Scrolls to the last message.
        lv.setSelection(chatAdapter.getCount() - 1);

        // The placeholder page hides the list and, if chats cannot be edited, shows the
        // deactivated empty-chat text instead.
        if (wsRooms.get(position).getChatToken().equals(EMPTY_TOKEN)) {
            lv.setVisibility(View.INVISIBLE);

            if (!chatsCanBeEdited) {
                View tv = layout.findViewById(R.id.chat_empty_deactivated);
                tv.setVisibility(View.VISIBLE);
            }
        }
        ((ViewPager) container).addView(layout);

        // Offline rooms get the deactivated label over the page.
        if (getChatRoomState(position)) {
            deactivatedView.setVisibility(View.GONE);
        } else {
            deactivatedView.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * For each room, asks Chat for a new cursor. If the pager holds that room's list, it gets a
     * new ChatAdapter and the new cursor, and the old cursor is closed unless it is the same
     * object. A cursor for a room whose list is not in the pager is closed right away.
     */
    public void refreshListView(ViewGroup container) {
        Cursor currentMessageCursor;
        for (int i = 0; i < getCount(); i++) {
            currentMessageCursor = ((Chat) context).getData(wsRooms.get(i).getChatToken());
            if (currentMessageCursor != null) {
                ChatAdapter chatAdapter = new ChatAdapter(context, currentMessageCursor);
                ListView listView = (ListView) ((ViewPager) container).findViewWithTag(wsRooms.get(i).getChatToken());
                if (listView != null && chatAdapter != null) {
                    Cursor oldCursor = (Cursor) listView.getTag(R.id.chat_list_view);
                    listView.setAdapter(chatAdapter);
                    listView.setTag(R.id.chat_list_view, currentMessageCursor);
                    listView.setSelection(chatAdapter.getCount() - 1);
                    if (oldCursor != null && oldCursor != currentMessageCursor) {
                        oldCursor.close();
                    }
                } else {
                    currentMessageCursor.close();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes to it alter the pages without notifying the
     * pager.
     */
    public ArrayList<WebSocketChatroom> getWebsocketChatrooms() {
        return wsRooms;
    }

    /**
     * Closes the cursor stored on the page's list before removing the page, since each page holds
     * the cursor it was built or last refreshed with.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ListView lv = (ListView) ((View) object).findViewById(R.id.chat_list_view);
        if (lv != null && lv.getTag(R.id.chat_list_view) != null) {
            ((Cursor) lv.getTag(R.id.chat_list_view)).close();
        }
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return wsRooms.get(position).getChatName();

    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on each notifyDataSetChanged,
     * so added, removed and updated rooms are redrawn.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
