/*
 * Base activity that tracks two lifecycle flags and keeps the application's current-activity
 * pointer aimed at itself. The visible flag is true from onCreate until onDestroy, and the resumed
 * flag from onResume until onPause; both are atomic so other threads can read them. onCreate,
 * onResume and onActivityResult each hand this activity to
 * DorvarioCoreApplication.setCurrentActivity, which notifies the registered change handlers. No
 * callback here clears that pointer.
 */
package com.dorvario.esptotcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic activity class.
 *
 */
public class DorvarioCoreActivity extends AppCompatActivity
{
    private static final String LOG_TAG = DorvarioCoreActivity.class.getName();

    /**
     * Set in onCreate and cleared only in onDestroy, so it stays true while the activity is
     * stopped in the background.
     */
    private AtomicBoolean activityVisible = new AtomicBoolean(false);
    private AtomicBoolean activityResumed = new AtomicBoolean(false);

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityVisible.set(true);
        // Relies on the application instance having been stored by its own onCreate, which Android
        // runs before any activity's onCreate.
        DorvarioCoreApplication.setCurrentActivity(this);
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " onCreate");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " onStart");
    }

    /*
    * (non-Javadoc)
    *
    * @see android.support.v4.app.FragmentActivity#onResume()
    */
    @Override
    protected void onResume()
    {
        super.onResume();
        activityResumed.set(true);
        // Setting it again on resume makes an activity returning to the foreground the current one
        // after another activity had replaced it.
        DorvarioCoreApplication.setCurrentActivity(this);
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " onResume");
    }

    /*
         * (non-Javadoc)
         *
         * @see android.support.v4.app.FragmentActivity#onPause()
         */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared here while the visible flag stays set, so a paused activity reads as visible but
        // not resumed.
        activityResumed.set(false);
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " onStop");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        activityVisible.set(false);
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " onDestroy");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are delivered before onResume, so the pointer is updated early for any code that
        // runs while the result is handled.
        DorvarioCoreApplication.setCurrentActivity(this);
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + "onActivityResult");
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " \t" + requestCode + " \t" + resultCode + " \t" + intent);
        // The intent may be null, so extras are read only when it exists.
        Log.d(LOG_TAG, "Activity " + getClass().getSimpleName() + " \tintentExtras = " + (intent != null ? intent.getExtras() : "<empty>"));
    }

    public boolean isActivityVisible()
    {
        return activityVisible.get();
    }

    public boolean isActivityResumed()
    {
        return activityResumed.get();
    }


}
