/*
 * Scans a QR code and acts on its text. Web addresses are opened in a browser from the current
 * activity, and any other text is shown in a plain alert.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.caltelin.tabgame.ScanQRCodeOutcome;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.Util;

public class DisplayQRCodeController extends
		AbstractQRCodeController<String> {
  
	@SuppressWarnings("unused")
	private static final String LOG_TAG = DisplayQRCodeController.class.getName();

	public DisplayQRCodeController(Activity activity) {
		super(activity);
	}
	
	@Override
	protected String parseQRCode(ScanQRCodeOutcome outcome){
		return outcome.getContent(getActivity());
	}

	@Override
	protected void executeSuccessorController(String myOutcome) throws UseCaseControllerException {
		// A null scan result does nothing.
		if (myOutcome != null){
			if (Patterns.WEB_URL.matcher(myOutcome).matches() && (myOutcome.startsWith("http://") || myOutcome.startsWith("https://"))){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(myOutcome));
				Activity activity = ActivityUtil.getCurrentActivity();
				// Without a current activity, nothing is opened.
				if (null != activity){
					activity.startActivity(browserIntent);
				}
			} else {
				// Show QR result in a popup window if result is not an url
				Util.showAlertOkayWithoutTitle(getActivity(), myOutcome);
			}
		}
	}


}
