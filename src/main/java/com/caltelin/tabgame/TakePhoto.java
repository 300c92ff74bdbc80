/*
 * Photo form of the capture wrapper: it wraps PhotoCaptureActivity and shows the photo upload
 * error alert whenever the capture result cannot be turned into an outcome.
 */
package com.caltelin.tabgame;

import android.app.Activity;

import com.caltelin.tabgame.system.Util;

public class TakePhoto extends TakeMedia {

	private static final String LOG_TAG = TakePhoto.class
			.getName();

	@Override
	protected Class<? extends Activity> getWrappedActivityClass() {
		return PhotoCaptureActivity.class;
	}

	@Override
	void errorCreateOutcome() {
		postError();
	}

	protected void postError()
	{
		Util.showAlertOkay(this, getResources().getString(R.string.photoupload_error), "");
	}
}
