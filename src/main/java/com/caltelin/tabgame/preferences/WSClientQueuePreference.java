/*
 * A persistent queue of SocketMessage objects. Each message is stored as Gson JSON under its own
 * key, the active name plus "_" plus its queue id, and cachedPrefs maps each id string to that
 * key. save assigns the next id as the highest existing id plus 1, writes the JSON, saves the key
 * map and drops the cached list. get returns the cached list or rebuilds it through init, and
 * removeFirstItem deletes the item that sorts first. Most methods lock the instance, and init and
 * save also lock mutex.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorvario.espotowebsocket.model.SocketMessage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class WSClientQueuePreference extends AbstractListPreferences {
    private static final String LOG_TAG = WSClientQueuePreference.class.getName();
    private static final String PREFS_NAME = "ws_clientqueue";
    private static final String ACTIVE_PREFS_NAME = "active_ws_ClientQueueItem";
    private static final String PREFS_KEYS = "ws_clientqueuekeys";
    private static final String TIMESTAMP_LAST_Client_Queue_UPDATE = "timestamp_last_ws_clientqueue_update";
    /**
     * save returns this value when nothing was stored, and clear(context, id) ignores ids that are
     * not above it.
     */
    private static final int INVALID_ID = -1;
    private static WSClientQueuePreference instance;
    private final Object mutex = new Object();
    /**
     * Cached list of queued messages; null means it must be rebuilt from storage.
     */
    private ArrayList<SocketMessage> activeResponse;

    public static WSClientQueuePreference getInstance() {
        if (instance == null) {
            instance = new WSClientQueuePreference();
        }
        return instance;
    }

    public synchronized ArrayList<SocketMessage> init(Context context) {
        ArrayList<SocketMessage> list = new ArrayList<>();
        synchronized (mutex) {
            PreferenceStorage pref = getPref(context);
            // The id-to-key map in cachedPrefs must be set up before it is walked below.
            initHashMap(pref, context);
            if (pref != null && cachedPrefs.size() > 0) {
                Gson gson = new Gson();
                for (Map.Entry<String, String> keyEntry : cachedPrefs.entrySet()) {
                    // A key with no stored value gives null, and Gson returns null for null input,
                    // so that entry is skipped.
                    String item = pref.readValue(keyEntry.getValue(), null);
                    SocketMessage clientMsg = gson.fromJson(item, SocketMessage.class);
                    if (clientMsg != null && !clientMsg.toString().equals("")) {
                        list.add(clientMsg);
                    }
                }
                // The cache is set only when the map has entries; for an empty queue, each get
                // reads storage again and returns a new empty list.
                activeResponse = list;
            }
            return list;
        }
    }

    public synchronized SocketMessage getFirstItem(Context context) {
        ArrayList<SocketMessage> lst = get(context);
        if (lst != null && lst.size() > 0) {
            // Sorts the cached list in place, using SocketMessage's own ordering, so later calls
            // to get see it sorted.
            Collections.sort(lst);
            return lst.get(0);
        }
        return null;
    }

    public synchronized int getHighestId(Context context) {
        // Starts at 0, so the first saved message gets id 1. For example, with ids 1, 2 and 5
        // queued this returns 5 and the next save uses 6.
        int retVal = 0;
        ArrayList<SocketMessage> lst = get(context);
        if (lst != null && lst.size() > 0) {
            for (SocketMessage clientQ : lst) {
                if (clientQ != null && clientQ.getQueueId() > retVal) {
                    retVal = clientQ.getQueueId();
                }
            }
        }
        return retVal;
    }

    public synchronized ArrayList<SocketMessage> get(Context context) {
        if (activeResponse != null) {
            return activeResponse;
        }
        return init(context);
    }

    public synchronized int getSize(Context context) {
        ArrayList<SocketMessage> lst = get(context);
        if (lst != null) {
            return lst.size();
        }
        return 0;
    }

    /**
     * Returns the new queue id, or INVALID_ID (-1) with nothing written when the message or its
     * text is null.
     */
    @NonNull
    public synchronized Integer save(SocketMessage socketMessage, Context context) {
        if (socketMessage != null && socketMessage.getMessage() != null) {
            synchronized (mutex) {
                // getHighestId can reach init, which takes mutex and the instance lock again; Java
                // locks are reentrant, so this nesting does not block.
                int newQueueID = getHighestId(context) + 1;
                socketMessage.setQueueId(newQueueID);
                // For example, id 3 gives the key "active_ws_ClientQueueItem_3", the same pattern
                // that clear(context, id) rebuilds.
                String prefsName = getPrefsActiveName() + "_" + newQueueID;
                cachedPrefs.put(String.valueOf(newQueueID), prefsName);
                Gson gson = new Gson();
                String clientMsgJSON = gson.toJson(socketMessage);
                PreferenceStorage pref = getPref(context);
                pref.write(prefsName, clientMsgJSON);
                // Saves the updated id-to-key map so that init can find the new entry again later.
                saveHashMap(context);
                // The new message is not added to the cached list, so the cache is dropped and the
                // next get reads all items again.
                activeResponse = null;
                setCurrentTimeMillisForUpdate(context, System.currentTimeMillis());
                return newQueueID;
            }
        }
        return INVALID_ID;
    }

    public boolean isEmpty(Context context) {
        return get(context) == null || get(context).isEmpty();
    }

    @Override
    public String getPrefsActiveName() {
        return ACTIVE_PREFS_NAME;
    }

    @Override
    public String getPrefsKeys() {
        return PREFS_KEYS;
    }

    @Override
    public String getPrefsName() {
        return PREFS_NAME;
    }

    public void setCurrentTimeMillisForUpdate(Context context, long timestamp) {
        PreferenceStorage pref = getPref(context);
        pref.write(TIMESTAMP_LAST_Client_Queue_UPDATE, timestamp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void clear(Context context) {
        super.clear(context);
        // After the base class clears, the cached list is dropped and the timestamp is set back to
        // 0.
        activeResponse = null;
        setCurrentTimeMillisForUpdate(context, 0L);
    }

    /**
     * Clear the queue item from hash map
     *
     * @param queueID queueID of the item
     */
    public synchronized void clear(Context context, Integer queueID) {
        // queueID is unboxed for this comparison, so it must not be null; ids of 0 and above are
        // removed.
        if (queueID > INVALID_ID) {
            // Passes both the map key and the storage key, built with the same pattern that save
            // used.
            super.clear(context, String.valueOf(queueID), getPrefsActiveName() + "_" + queueID);
            activeResponse = null;
        }
    }

    public synchronized SocketMessage removeFirstItem(Context context) {
        SocketMessage item = getFirstItem(context);
        if (item != null) {
            // The item is looked up first and then deleted by its queue id; an empty queue returns
            // null.
            clear(context, item.getQueueId());
            return item;
        }
        return null;
    }
}
