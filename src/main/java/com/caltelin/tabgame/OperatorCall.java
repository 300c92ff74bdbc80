/*
 * Shows the operator chat for the current event. onResume opens a readable database, loads the
 * messages of the event's operator chat room into a cursor-backed ChatAdapter and scrolls to the
 * newest entry. Typed messages are sent through the WebSocketMaster singleton. Incoming socket
 * messages of type opcall are acknowledged by checksum before the list is rebuilt from the
 * database. The database and cursor exist only between onResume and onPause, while the helper is
 * closed in onStop.
 */
package com.caltelin.tabgame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvario.espotowebsocket.model.SocketMessage;
import com.caltelin.tabgame.database.ChatDBHelper;
import com.caltelin.tabgame.listadapter.ChatAdapter;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that displays all received and sent Messages to the Operator.
 */
public class OperatorCall extends AbstractChatActivity {

    private static final String LOG_TAG = OperatorCall.class.getCanonicalName();

    private ListView listView;
    private ChatAdapter adapter;

    /**
     * Created once in onCreate and closed in onStop, while db and data are reopened on every
     * resume.
     */
    private ChatDBHelper dbHelper;
    private SQLiteDatabase db;
    private Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutRootId(R.id.root_layout);
        setContentView(R.layout.operatorcall);
        dbHelper = new ChatDBHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The database must be open before getData is called, because getData queries through it.
        db = dbHelper.getReadableDatabase();
        data = getData();

        startManagingCursor(data);
        adapter = new ChatAdapter(this, data);
        ll_send_bottom = ((LinearLayout) findViewById(R.id.opcall_send_bottom));

        listView = (ListView) findViewById(R.id.opcall_messages_lv);

        if (listView != null && adapter != null) {
            listView.setAdapter(adapter);
            if (adapter.getCount() > 0) {
                // Scrolls to the last entry so the newest message is visible.
                listView.setSelection(adapter.getCount() - 1);
            }
        }

        findViewById(R.id.opcall_send_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (message_edit != null) {
                    final String message = message_edit.getText().toString().trim();
                    Util.singleButtonVibration(view.getContext());
                    // Blank or whitespace-only input is not sent, but the field is cleared either
                    // way.
                    if (!message.equals("")) {
                        WebSocketMaster.getInstance().sendOPMessageText(new SocketMessage(message));
                        // Rebuilds the list from the database after sending.
                        refreshListView();
                    }
                    message_edit.setText("");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // close and set null all resources and bound drawables
        if (data != null) {
            stopManagingCursor(data);
            data.close();
            data = null;
        }
        if (db != null) {
            db.close();
            db = null;
        }
        // The adapter's cursor is closed as well and the adapter is dropped; a new one is built on
        // the next resume.
        if (adapter != null) {
            if (adapter.getCursor() != null) {
                adapter.getCursor().close();
            }
            adapter = null;
        }
        if (listView != null) {
            unbindDrawables(listView);
        }
        // Clears opcall notifications each time the screen is paused.
        resetAllOpcallNotifications();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dbHelper.close();
    }

    @Override
    protected void handleMissedOpcalls(ArrayList<String> receivedChecksums, ArrayList<String> pendingChecksums) {
        if (pendingChecksums != null) {
            for (String checksum : pendingChecksums) {
                WebSocketMaster.getInstance().sendOPMessageReceived(checksum);
            }
        }
    }

    @Override
    public void onTextMessage(JSONObject json) {
        try {
            String messageType = json.getString("type");

            // Type matching ignores case, and types other than opcall and chat are ignored. Any
            // exception, such as a missing type field, is only logged.
            if (messageType.equalsIgnoreCase("opcall")) {
                JSONArray messages = json.getJSONArray("message");
                notifyServer(messages);
                refreshListView();
            } else if (messageType.equalsIgnoreCase("chat")) {
                refreshListView();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

    }

    /**
     * Logs to the server that the messages with the given checksums were received.
     */
    protected void notifyServer(JSONArray messages) {
        try {
            // Each element must be an object with a checksum. A JSONException stops the loop, and
            // the acknowledgements for earlier elements have already been sent.
            final int l = messages.length();
            for (int i = 0; i < l; i++) {
                JSONObject message = (JSONObject) messages.get(i);
                String checksum = message.getString("checksum");
                WebSocketMaster.getInstance().sendOPMessageReceived(checksum);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Reloads the data into the ListView.
     */
    protected void refreshListView() {
        // Posting to the UI thread lets this run from any caller. The old cursor is closed first,
        // and a new one is loaded only while the database is open, so no reload happens after
        // onPause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    stopManagingCursor(data);
                    data.close();
                }
                if (db != null && db.isOpen()) {
                    data = getData();
                    if (data != null) {
                        startManagingCursor(data);
                        adapter = new ChatAdapter(OperatorCall.this, data);
                        if (listView != null) {
                            listView.setAdapter(adapter);
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the data from local DB.
     */
    protected Cursor getData() {
        // The event id is stored as a string and parsed here, so a non-numeric id throws
        // NumberFormatException. An event response must be present.
        final Integer eventId = Integer.parseInt(EventPreference.getInstance().getEventResponse(this).getId_event());
        return dbHelper.getEntriesForChatroom(db, eventId, SettingsPreference.getOperatorChatToken());
    }

    @Override
    protected void doTimerTask() {
    }

    /**
     * Returns the Title from the R class.
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_opcall);
    }

    /**
     * Set the viewOffset to the last element.
     */
    @Override
    void invalidateKeyboardView() {
        // Scrolls to the last message when there is at least one.
        if (listView != null && adapter != null) {
            if (adapter.getCount() > 0) {
                listView.setSelection(adapter.getCount() - 1);
            }
        }
    }

    @Override
    public int getDefaultBrackgroundDrawableId() {
        return R.drawable.back_default2;
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.GONE;
    }

}
