/*
 * Base for preferences that store a list of items: each item lives under its own storage key, and
 * an index mapping item ids to those keys is kept in cachedPrefs and persisted as one JSON object
 * under getPrefsKeys(). initHashMap loads the index, saveHashMap writes it back, and the clear
 * methods delete item data along with index entries.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractListPreferences extends AbstractPreferences {

	/**
	 * Item id string to the storage key holding that item's data.
	 */
	protected ConcurrentHashMap<String, String> cachedPrefs = new ConcurrentHashMap<String, String>();
	private static final String LOG_TAG = AbstractListPreferences.class.getName();

	public abstract String getPrefsKeys();

	/**
	 * Merges the stored index into cachedPrefs without clearing it first; each value is stored as
	 * its string form. A bad entry is logged and skipped, and malformed JSON leaves the cache as
	 * it was. Does nothing if either argument is null.
	 */
	public synchronized void initHashMap(PreferenceStorage pref, Context activity) {
		if (activity != null && pref != null) {
			try {
				String keys = pref.readValue(getPrefsKeys(), null);
				if (keys != null) {
					JSONObject jobject = new JSONObject(keys);
					if (jobject != null || jobject.length() < 1) {
						Iterator<?> iter = jobject.keys();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							try {
								String value = jobject.get(key).toString();
								cachedPrefs.put(key, value);
							} catch (JSONException e) {
								Log.e(LOG_TAG, "", e);
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "", e);
			}
		}
	}

	/**
	 * Overwrites the whole persisted index with the current cache; nothing happens for a null
	 * context.
	 */
	public synchronized void saveHashMap(Context activity) {
		if (activity != null) {
			JSONObject json = new JSONObject(cachedPrefs);
			PreferenceStorage pref = getPref(activity);
			pref.write(getPrefsKeys(), json.toString());
		}
	}

	/**
	 * Deletes each item's data key, then the index itself, then the in-memory cache.
	 */
	public synchronized void clear(Context activity) {
		PreferenceStorage pref = getPref(activity);
		if (pref != null) {
			for (Map.Entry<String, String> entry : cachedPrefs.entrySet()) {
				pref.remove(entry.getValue());
			}
			pref.remove(getPrefsKeys());
			cachedPrefs.clear();
		}
	}

	/**
	 * Removes stored data for entries whose key equals value and drops id from the cache; the
	 * persisted index is only rewritten on the next saveHashMap.
	 */
	public synchronized void clear(Context activity, String id, String value) {
		PreferenceStorage pref = getPref(activity);
		if (pref != null) {
			for (Map.Entry<String, String> entry : cachedPrefs.entrySet()) {
				String tmpValue = entry.getValue();
				if (tmpValue.equals(value)) {
					pref.remove(tmpValue);
				}
			}
			cachedPrefs.remove(id);
		}
	}
}
