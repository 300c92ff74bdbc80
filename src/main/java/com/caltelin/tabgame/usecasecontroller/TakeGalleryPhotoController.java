/*
 * Takes a photo through the base photo flow and, when it leaves an image file, starts a gallery
 * upload of that file with its capture timestamp; a failure to start the upload is only logged.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;

/**
 * Usecase controller for taking a photo and uploading it to the gallery.
 */
public class TakeGalleryPhotoController extends
		AbstractTakePhotoController {

	private static final String LOG_TAG = TakeGalleryPhotoController.class.getName();

	public TakeGalleryPhotoController(Activity activity) {
		super(activity);
	}
	
	@Override
	void postProcessing() {
		// No upload is started when the capture produced no file.
		if (getImageFile() != null) {
			try {
				new UploadGalleryPhotoController(getActivity(), getImageFile(), getImageTimestamp()).execute();
			} catch (UseCaseControllerException e) {
				Log.e(LOG_TAG, "", e);
			}
		}
	}
}
