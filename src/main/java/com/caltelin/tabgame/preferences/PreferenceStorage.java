/*
 * Wraps one Android SharedPreferences file. The constructor opens the named file in private or
 * world-readable mode, optionally through the application context, and creates one Editor that
 * every write and remove then reuses. The typed readValue overloads pass the caller's default to
 * SharedPreferences, returned when the key is absent. Each write overload puts a single value and
 * commits at once, so the value is on disk before the call returns.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class PreferenceStorage {
    private static final String LOG_TAG = PreferenceStorage.class.getName();
    private SharedPreferences prefs;
    /**
     * Created once in the constructor and shared by all later writes and removes.
     */
    private SharedPreferences.Editor editor;

    public PreferenceStorage(Context context, String prefs_name, boolean privat_pref, boolean appContext) {
        // With appContext true, the file is opened through the application context instead of the
        // passed one.
        if (appContext) {
            context = context.getApplicationContext();
        }
        if (privat_pref) {
            Log.v(LOG_TAG, String.format("creating new private pref %s store", prefs_name));
            prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        } else {
            Log.v(LOG_TAG, String.format("creating new world readable pref %s store", prefs_name));
            prefs = context.getSharedPreferences(prefs_name, Context.MODE_WORLD_READABLE);
        }
        editor = prefs.edit();
    }

    public void printPreferences() {
        Log.v(LOG_TAG, "Prefs:");
        if (prefs != null) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                Log.v(LOG_TAG,
                        entry.getKey() + ":" +
                                entry.getValue().toString());
            }
        }
    }

    /*
        return Preference Object
    */
    public SharedPreferences getPreferences() {
        return prefs;
    }

  /*
      **************************
      *        Read           *
      **************************
  */

    public int readValue(String key, int defvalue) {
        // The key must hold a value of the overload's type; SharedPreferences throws
        // ClassCastException when the stored value is of another type.
        return prefs.getInt(key, defvalue);
    }

    public float readValue(String key, float defvalue) {
        return prefs.getFloat(key, defvalue);
    }

    public String readValue(String key, String defvalue) {
        return prefs.getString(key, defvalue);
    }

    public boolean readValue(String key, boolean defvalue) {
        return prefs.getBoolean(key, defvalue);
    }

    public long readValue(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

  /*
      **************************
      *        Write           *
      **************************
  */

    /*
    Write Int
    */

    public void write(String key, int value) {
        // Each write overload commits right after its put, so there are no pending batched edits.
        editor.putInt(key, value);
        commit();
    }

    /*
     Write float
    */

    public void write(String key, float value) {
        editor.putFloat(key, value);
        commit();
    }

    /*
    Write String
    */

    public void write(String key, String value) {
        editor.putString(key, value);
        commit();
    }

    /*
    Write boolean
    */

    public void write(String key, boolean value) {
        editor.putBoolean(key, value);
        commit();
    }

    public void write(String key, long value) {
        editor.putLong(key, value);
        commit();
    }


    /*
    Remove
    */

    public void remove(String key){
        editor.remove(key);
        // Calls editor.commit directly, with the same effect as the private commit helper.
        editor.commit();
    }

    private void commit() {
        // commit is synchronous and blocks the calling thread until the file is written.
        editor.commit();
    }
}
