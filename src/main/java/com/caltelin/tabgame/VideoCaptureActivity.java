/*
 * Records video through the inherited default-app capture flow, adding only info log lines on
 * resume and pause.
 */
package com.caltelin.tabgame;

import android.os.Bundle;
import android.util.Log;

import com.caltelin.tabgame.camera.TakeVideoWithDefaultApp;

public class VideoCaptureActivity extends TakeVideoWithDefaultApp {
    private final static String LOG_TAG = VideoCaptureActivity.class.getName();

    // #region *******************************************  LifeCycle  *******************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Nothing is added at creation, so all setup comes from the parent.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "VideoCaptureActivity.resume");
    }

    @Override
    protected void onPause() {
        // Logs before the parent pauses, so this line comes ahead of anything the parent logs.
        Log.i(LOG_TAG, "VideoCaptureActivity.pause");
        super.onPause();
    }
}
