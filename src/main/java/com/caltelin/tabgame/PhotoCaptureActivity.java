/*
 * Camera screen built on the default-app picture flow that, on both resume and pause, logs the
 * change and registers itself with ActivityUtil as the current activity.
 */
package com.caltelin.tabgame;

import android.util.Log;

import com.caltelin.tabgame.camera.TakePictureWithDefaultApp;
import com.caltelin.tabgame.system.ActivityUtil;

public class PhotoCaptureActivity extends TakePictureWithDefaultApp {

	private static final String LOG_TAG = PhotoCaptureActivity.class.getName();

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "PhotoCaptureActivity.resume");
		ActivityUtil.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "PhotoCaptureActivity.pause");
		ActivityUtil.setCurrentActivity(this);
		super.onPause();
	}
}
