/*
 * Wraps ARActivity as a nested activity and turns its result into a ScanAROutcome that holds the
 * KEY_REMOTE_ID extra. A result other than OK, or a missing intent, gives null. Restarts are
 * disallowed, and a resume while restarting finishes the activity.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ScanAR extends WrappingNestedActivity<ScanAROutcome>{

	private static final String LOG_TAG = ScanAR.class.getCanonicalName();
	@Override
	protected Class<? extends Activity> getWrappedActivityClass() {
		return ARActivity.class;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setAllowRestart(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(isRestarting()) {
			finish();
		}
	}

	@Override
	protected ScanAROutcome createOutcome(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_OK) {
			return null;
		}
		
		if(data == null) {
			Log.e(LOG_TAG, "Intent is null");
			return null;
		} else {
			Log.e(LOG_TAG, "Intent ok");
		}
				
		String remoteId = data.getStringExtra("KEY_REMOTE_ID");
		
		Log.d(LOG_TAG, "found remoteId: " + remoteId);
		
		
		// The found flag is always true here, even when the extra is absent and the id is null.
		return new ScanAROutcome(remoteId, true);
	}
}
