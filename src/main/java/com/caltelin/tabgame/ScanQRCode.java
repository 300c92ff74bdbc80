/*
 * Wraps the same ARActivity as ScanAR, but sets an extra that enables code recognition, and turns
 * the result into a ScanQRCodeOutcome that carries the KEY_QR_SCANNED text. A result other than
 * OK, or a missing intent, gives null. Restarts are disallowed, and a resume while restarting
 * finishes the activity.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ScanQRCode extends WrappingNestedActivity<ScanQRCodeOutcome> {

	private static final String LOG_TAG = ScanQRCode.class.getCanonicalName();

	@Override
	protected Class<? extends Activity> getWrappedActivityClass() {
		return ARActivity.class;
	}

	@Override
	protected void setActivityExtras(Intent wrappedActivityIntent) {
		super.setActivityExtras(wrappedActivityIntent);
		// This extra is added on top of the extras set by the superclass.
		wrappedActivityIntent.putExtra("PARAM_ALLOW_CODE_RECOGNITION", true);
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
	protected ScanQRCodeOutcome createOutcome(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_OK) {
			return null;
		}
				
		if(data == null) {
			Log.e(LOG_TAG, "Intent is null");
			return null;
		} else {
			Log.e(LOG_TAG, "Intent ok");
		}
		
		String contents = data.getStringExtra("KEY_QR_SCANNED");

		// No format extra is read, so the outcome's format is always an empty string.
		String format = "";
		
		Log.d(LOG_TAG, "found code: " + contents);
		
		return new ScanQRCodeOutcome(contents, format);
	}

}
