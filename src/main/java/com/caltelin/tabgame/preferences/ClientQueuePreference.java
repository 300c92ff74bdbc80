package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.caltelin.tabgame.callbacks.MyIntEvent;
import com.caltelin.tabgame.model.JsonClientQueueModel;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.ServerUrlMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Encapsulates all preference access
 * 
 */
public class ClientQueuePreference extends AbstractListPreferences {

	protected static String PREFS_NAME = "clientqueue";
	protected static String ACTIVE_PREFS_NAME = "activeClientQueueItem";
	/**
	 * Persistent queue of client requests. Each item is stored as JSON under
	 * "activeClientQueueItem_<id>"; the index maps the id as a string to that key.
	 */
	protected static String PREFS_KEYS = "clientqueuekeys";

	protected static int INVALID_ID = -1;

	/**
	 * In-memory copy of the queue; null means the next get() reads it from storage again.
	 */
	private ArrayList<JsonClientQueueModel> activeResponse;

	private static ClientQueuePreference instance;
	private static final String LOG_TAG = ClientQueuePreference.class.getName();

	private static final String TIMESTAMP_LAST_Client_Queue_UPDATE = "timestamp_last_clientqueue_update";

	private SaveQueueAsyncTask saveQueueAsyncTask;

	private final Object mutex = new Object();

	public static ClientQueuePreference getInstance() {
		if (instance == null)
			instance = new ClientQueuePreference();
		return instance;
	}

	@Override
	public String getPrefsName() {
		return PREFS_NAME;
	}

	@Override
	public String getPrefsActiveName() {
		return ACTIVE_PREFS_NAME;
	}

	@Override
	public String getPrefsKeys() {
		return PREFS_KEYS;
	}

	/**
	 * Items with no stored JSON or no use case are skipped. The cache is set only when the index
	 * is non-empty, so an empty queue is re-read on every get(). Order follows map iteration, not
	 * id.
	 */
	public synchronized ArrayList<JsonClientQueueModel> init(Context activity) {
		ArrayList<JsonClientQueueModel> tmp = new ArrayList<JsonClientQueueModel>();
		synchronized (mutex) {
			PreferenceStorage pref = getPref(activity);
			initHashMap(pref, activity);
			if (pref != null && cachedPrefs.size() > 0) {
				Gson gson = new Gson();
				for (Map.Entry<String, String> entry : cachedPrefs.entrySet()) {
					JsonClientQueueModel model = gson.fromJson(pref.readValue(entry.getValue(), null),
							JsonClientQueueModel.class);
					if (model != null && !model.toString().equals("null") && model.getUseCase() != null) {
						tmp.add(model);
					}
				}
				activeResponse = tmp;
			}

			return tmp;
		}
	}

	/**
	 * Get first item of the sorted list.<br>
	 * IMPORTANT: Does NOT remove item from list
	 * 
	 * @param activity
	 *            as Context
	 */
	public synchronized JsonClientQueueModel getFirstItem(Context activity) {
		// Sorts the cached list in place, so later get() callers also see it sorted.
		ArrayList<JsonClientQueueModel> items = get(activity);
		if (items != null && items.size() > 0) {
			Collections.sort(items);
			return items.get(0);
		}
		return null;
	}

	/**
	 * Get Highest ID
	 * 
	 * @param activity
	 *            as Context
	 */
	public synchronized int getHighestId(Context activity) {
		// Returns 0 for an empty queue, so the first saved item gets id 1.
		ArrayList<JsonClientQueueModel> items = get(activity);
		int newId = 0;
		if (items != null && items.size() > 0) {
			for (JsonClientQueueModel jsonModel : items) {
				if (jsonModel != null && jsonModel.getId() > newId) {
					newId = jsonModel.getId();
				}
			}
		}
		return newId;
	}

	/**
	 * Get ID of the first item of the sorted list.<br>
	 * IMPORTANT: Does NOT remove item from list
	 * 
	 * @param activity
	 *            as Context
	 */
	public synchronized Integer getFirstItemID(Context activity) {
		ArrayList<JsonClientQueueModel> items = get(activity);
		if (items != null && items.size() > 0) {
			Collections.sort(items);
			return items.get(0).getId();
		}
		return ClientQueuePreference.INVALID_ID;
	}

	/**
	 * Does the Client Queue contain only file entries?
	 * 
	 * @param activity
	 *            as Context
	 */
	public synchronized boolean containsOnlyFiles(Context activity) {
		// An empty queue gives false. Once a non-file item is seen the flag stays false.
		ArrayList<JsonClientQueueModel> items = get(activity);
		if (items != null && items.size() > 0) {
			boolean containsOnlyFiles = true;
			for (JsonClientQueueModel item : items) {
				if (containsOnlyFiles && item.isFile()) {
					continue;
				}
				containsOnlyFiles = false;
			}
			return containsOnlyFiles;
		}
		return false;
	}

	/**
	 * Get all items<br>
	 * 
	 */
	public synchronized ArrayList<JsonClientQueueModel> get(Context activity) {
		// Returns the cached list itself, so sorting or changing it changes what every later
		// caller sees.
		if (activeResponse != null) {
			return activeResponse;
		} else {
			return init(activity);
		}

	}

	/**
	 * Get size of all items<br>
	 * 
	 */
	public synchronized int getSize(Context activity) {
		ArrayList<JsonClientQueueModel> items = get(activity);
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	/**
	 * Append item<br>
	 * 
	 * @param clientQueueModel
	 *            : model object to append
	 * @param activity
	 *            : context activity
	 */
	public synchronized Integer save(JsonClientQueueModel clientQueueModel, Context activity) {
		// The new id is the highest id plus one; for ids 3 and 7 the new item gets 8. An id can
		// come back once the item holding it has been removed. Returns -1 for a null model or one
		// without a use case. Synchronized like init(): both take this lock before mutex, so a
		// save on a worker thread and a read on the UI thread cannot deadlock.
		if (clientQueueModel != null && clientQueueModel.getUseCase() != null) {
			synchronized (mutex) {
				int newId = getHighestId(activity) + 1;
				clientQueueModel.setId(newId);
				String json;
				String key = getPrefsActiveName() + "_" + newId;
				cachedPrefs.put(Integer.toString(newId), key);
				Gson gson = new Gson();
				json = gson.toJson(clientQueueModel);
				PreferenceStorage pref = getPref(activity);
				pref.write(key, json);
				saveHashMap(activity);

				// Resetting member variable, so the list is reloaded with the new item
				activeResponse = null;

				setCurrentTimeMillisForUpdate(activity, System.currentTimeMillis());
				return newId;
			}
		}
		return ClientQueuePreference.INVALID_ID;
	}

	/**
	 * Saves on a background thread; the handler then gets the new id, or -1, on the UI thread.
	 */
	public void saveAsync(Context activity, JsonClientQueueModel clientQueueModel, MyIntEvent handler) {
		new SaveQueueAsyncTask(activity, clientQueueModel, handler).execute(new Void[0]);
	}

	/**
	 * Check if there are Items or not<br>
	 * 
	 */
	public boolean isEmpty(Context activity) {
		return (get(activity) == null || get(activity).isEmpty()) ? true : false;
	}

	/**
	 * Set timestamps for last update in ms.
	 * 
	 * @param activity
	 *            as Context
	 * @param timestamp
	 *            in milliseconds
	 */
	public void setCurrentTimeMillisForUpdate(Context activity, long timestamp) {
		PreferenceStorage pref = getPref(activity);
		pref.write(TIMESTAMP_LAST_Client_Queue_UPDATE, timestamp);
	}

	/**
	 * Remove all items from queue
	 * 
	 * @param activity
	 *            as Context
	 */
	@Override
	public synchronized void clear(Context activity) {
		// The timestamp is reset to 0 after the items and index are removed.
		super.clear(activity);
		activeResponse = null;
		setCurrentTimeMillisForUpdate(activity, 0);
	}

	/**
	 * Removes and deletes the queue item by given id
	 * 
	 * @param activity
	 *            : context
	 * @param itemId
	 *            : item id to remove
	 */
	public synchronized void clear(Context activity, Integer itemId) {
		// Ids of -1 or below are ignored. Removes the stored item and its index entry, then drops
		// the cache so the next get() reloads.
		if (itemId > ClientQueuePreference.INVALID_ID) {
			super.clear(activity, String.valueOf(itemId), getPrefsActiveName() + "_" + itemId);
			activeResponse = null;
		}
	}

	/**
	 * Does the given Waypoint exist in ClientQueue?
	 * 
	 * @param activity
	 *            as Context
	 * @param wayPointDB
	 *            as WaypointDB
	 * @return true, if Waypoint exists in ClientQueue otherwise false.
	 */
	public boolean containsWaypoint(Context activity, WaypointDB wayPointDB) {
		return containsWaypoint(get(activity), wayPointDB);
	}

	/**
	 * 
	 * @param queue
	 *            as ArrayList<JsonClientQueueModel>
	 * @param wayPointDB
	 *            as WaypointDB
	 * @return true, if Waypoint exists in ClientQueue otherwise false.
	 */
	public boolean containsWaypoint(ArrayList<JsonClientQueueModel> queue, WaypointDB wayPointDB) {
		if (wayPointDB == null)
			return false;
		// queue must not be null.
		for (JsonClientQueueModel jsonModel : queue) {
			if (jsonModel != null && jsonModel.containsWaypoint(wayPointDB)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does ClientQueue contain an item with the given use case?
	 * 
	 * @param activity
	 *            as Context
	 * @param useCase
	 * @return true, if an item with the use case exists, otherwise false.
	 */
	public boolean hasUseCase(Context activity, ServerUrlMapper.UseCase useCase) {
		ArrayList<JsonClientQueueModel> queue = get(activity);
		for (JsonClientQueueModel jsonModel : queue) {
			// Assumes every item has a use case; init() already drops those without one.
			if (jsonModel != null && jsonModel.getUseCase().equals(useCase)) {
				return true;
			}
		}
		return false;
	}

	private class SaveQueueAsyncTask extends AsyncTask<Void, Void, Integer> {

		private Context context;
		private JsonClientQueueModel clientQueueItem;
		private MyIntEvent myIntEvent;

		public SaveQueueAsyncTask(Context context, JsonClientQueueModel clientQueueItem, MyIntEvent myEvent) {
			this.context = context;
			this.clientQueueItem = clientQueueItem;
			this.myIntEvent = myEvent;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int saveResult = ClientQueuePreference.this.save(clientQueueItem, context);
			return saveResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (myIntEvent != null) {
				this.myIntEvent.call(result);
			}
		}
	}
}
