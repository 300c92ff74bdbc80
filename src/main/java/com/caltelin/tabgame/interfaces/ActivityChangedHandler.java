package com.caltelin.tabgame.interfaces;

import android.app.Activity;

/**
 * Interfaces for activity change access
 */
public interface ActivityChangedHandler {
    /**
     * Receives the activity that is now current; onNoCurrentActivity signals that there is none.
     */
    public void onSetCurrentActivity(Activity activity);

    public void onNoCurrentActivity();
}
