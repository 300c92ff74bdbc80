/*
 * Wraps one named, app-private SharedPreferences file behind typed read and write overloads, plus
 * a debug dump of every entry. The constructor opens the file and one Editor, and every write and
 * remove reuses that Editor. A null context leaves both unset, so reads and writes need a store
 * built with a real context.
 */
package com.dorvario.esptotcore.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 
 * {@link PreferenceStorage} handles the read and store operation for the shared preferences.
 * The it could be also help you more than a simple {@link SharedPreferences} implementation.
 * 
 */
public class PreferenceStorage {

    //
    // ------------ Members ---------------
    //

    // Prefs
    private SharedPreferences                   prefs;
    private Editor                              editor;

    //
    // ------------ Methods ---------------
    //

    private static final String                 LOG_TAG = PreferenceStorage.class.getCanonicalName();

    /**
     * Constructor
     * @param context
     * @param name
     */
    public PreferenceStorage(Context context, final String name) {
        // With no context, prefs and editor stay null; getPreferences then returns null and
        // printPreferences logs only its header line.
        if(context == null) return;
        context = context.getApplicationContext();
        Log.v(LOG_TAG,String.format("creating new private pref %s store", name));
        // MODE_PRIVATE limits the file to this application, and the same name reaches the same
        // file from any store instance.
        prefs = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    /**
     * Prints the preferences
     */
    public void printPreferences() {
        Log.v(LOG_TAG, "Prefs:");
        Map<String,?> map = null;
        if(prefs != null){
            map = prefs.getAll();
            Set<? extends Entry<String, ?> > set = map.entrySet();
            for(Entry<String, ?> entry : set){
                // Each entry is logged at verbose level as key:value, one line per entry.
                Log.v(LOG_TAG, entry.getKey() + ":"
                        + entry.getValue().toString());
            }
        }
    }


    // /////////////////////// GETTERS AND SETTERS ////////////////////////

    public SharedPreferences getPreferences() {
        return prefs;
    }


    /**
     * The overload is picked by the static type of the default: readValue("k", 5) reads an int,
     * while readValue("k", 5L) reads a long. If the key was stored under another type,
     * SharedPreferences throws ClassCastException.
     */
    public int readValue(final String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public float readValue(final String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public String readValue(final String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean readValue(final String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public long readValue(final String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * apply queues the change and writes it to disk in the background, and commit then writes
     * synchronously before returning.
     */
    public void write(final String key, int value) {
        editor.putInt(key, value).apply();
        editor.commit();
    }

    public void write(final String key, float value) {
        editor.putFloat(key, value).apply();
        editor.commit();
    }

    public void write(final String key, String value) {
        editor.putString(key, value).apply();
        editor.commit();
    }

    public void write(final String key, boolean value) {
        editor.putBoolean(key, value).apply();
        editor.commit();
    }

    public void write(final String key, long value) {
        editor.putLong(key, value).apply();
        editor.commit();
    }

    /**
     * Removing a key that is not present is accepted by the editor and changes nothing.
     */
    public void remove(String key) {
        editor.remove(key).apply();
        editor.commit();
    }

}
