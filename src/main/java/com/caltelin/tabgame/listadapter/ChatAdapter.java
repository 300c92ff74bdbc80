package com.caltelin.tabgame.listadapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvario.espotowebsocket.model.WebSocketTeam;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.database.ChatDBHelper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.websockets.ChatSlave;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This Adapter handles the listing of chat messages
 */
public class ChatAdapter extends CursorAdapter {
    private final static String LOG_TAG = ChatAdapter.class.getSimpleName();

    /**
     * A new adapter for chat
     *
     * @param context Context
     * @param c       cursor
     */
    public ChatAdapter(Context context, Cursor c) {
        super(context, c);
    }

    /**
     * Scaffold for inflating view
     *
     * @param context Context
     * @param cursor  Cursor
     * @param parent  Parent
     * @return view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The null root means layout params declared on the item's root element are ignored.
        return mInflater.inflate(R.layout.listitem_chat, null);
    }

    /**
     * Setting the view values
     *
     * @param view    View
     * @param context Context
     * @param cursor  Cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // sender id, -1 for a message of the own team
        int from = -1;
        // If this read fails, from stays -1 and the row is drawn as an own-team message on the
        // right.
        try {
            from = cursor.getInt(cursor.getColumnIndex(ChatDBHelper.COLUMN_FROM));

        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        // date when message was send on server
        long server_time = 0;
        // If this read fails, server_time stays 0 and the row shows the will-be-sent text instead
        // of a time.
        try {
            server_time = cursor.getLong(cursor.getColumnIndex(ChatDBHelper.COLUMN_TIME_SERVER));

        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        // message text
        String message = Util.removeHtmlTags(cursor.getString(cursor.getColumnIndex(ChatDBHelper.COLUMN_MESSAGE)));
        // local date time
        long time = cursor.getLong(cursor.getColumnIndex(ChatDBHelper.COLUMN_TIME));
        // formatted date and time
        Date dt = new Date(time);
        // Shows only hour and minute of the local time column, never of the server time.
        SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");


        LinearLayout item = (LinearLayout) view.findViewById(R.id.chat_item);
        RelativeLayout message_wrapper = (RelativeLayout) view.findViewById(R.id.chat_item_message_wrapper);
        TextView from_textvew = (TextView) view.findViewById(R.id.chat_item_from);

        if (from != -1) {
            item.setGravity(Gravity.LEFT);
            // teamname mapping for name
            WebSocketTeam team = ChatSlave.teamname_mapping.get(from);
            message_wrapper.setBackgroundResource(R.drawable.chat_bubble);

            // A missing team or an empty team name falls back to the operator label.
            if (team != null && team.getName().length() > 0) {
                from_textvew.setText(team.getName());

            } else {
                // a message from operator
                from_textvew.setText(context.getString(R.string.operator));
            }

        } else {
            item.setGravity(Gravity.RIGHT);
            from_textvew.setText(context.getString(R.string.operator_call_me));
            message_wrapper.setBackgroundResource(R.drawable.chat_bubble_right);
        }

        // Any non-zero server time counts as delivered, but the time displayed is still the local
        // one.
        if (server_time != 0) {
            // server has received the message
            ((TextView) view.findViewById(R.id.chat_item_time)).setText(simpleDate.format(dt));

        } else {
            // message will be send
            ((TextView) view.findViewById(R.id.chat_item_time)).setText(context.getString(R.string.operator_will_be_send));
        }

        ((TextView) view.findViewById(R.id.chat_item_message)).setText(message);
    }
}
