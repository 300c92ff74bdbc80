/*
 * Base for screens that start a capture activity and turn its result intent into a
 * TakePictureOutcome holding the file path and timestamp. Subclasses choose the wrapped activity
 * and define the error reaction through errorCreateOutcome. Restarts are disabled, and a resume
 * during a restart finishes the screen.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.caltelin.tabgame.camera.TakePictureOutcome;

import java.io.File;

public abstract class TakeMedia extends WrappingNestedActivity<TakePictureOutcome> {

    private static final String LOG_TAG = com.caltelin.tabgame.TakeMedia.class.getName();

	abstract void errorCreateOutcome();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAllowRestart(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (isRestarting()){
            finish();
        }
    }

	@Override
	protected TakePictureOutcome createOutcome(int requestCode, int resultCode, Intent data) {
		File imagepath;
		long timestamp;
		// A successful result with no data is reported as an error and then returns null below.
		if (resultCode == RESULT_OK && data == null) {
			errorCreateOutcome();
		}
		if (data!= null) {
            Log.e(LOG_TAG, "Intent ok");
            try {
                String filePath = data.getStringExtra("imagefile");
                String timestampString = data.getStringExtra("timestamp");
                imagepath = new File(filePath);
                // A missing or non-numeric timestamp makes Long.valueOf throw, and a missing path
                // makes new File throw; the catch reports either as an error.
                timestamp = Long.valueOf(timestampString);
                Log.d(LOG_TAG, "image path: "+ filePath + " (timestamp: "+timestamp+")");
                return new TakePictureOutcome(imagepath, 0, timestamp);
            }
            catch (Exception e){
                errorCreateOutcome();
            }
        }
        else {
            Log.e(LOG_TAG, "Intent is null");
        }
		// Reached when there is no data or parsing failed, so callers get null; a cancelled
		// capture with no data returns null without calling errorCreateOutcome.
		return null;
	}
}
