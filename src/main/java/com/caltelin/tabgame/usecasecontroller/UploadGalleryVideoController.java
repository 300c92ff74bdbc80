/*
 * Uploads a gallery video under the UPLOAD_VIDEO use case. Through the base hooks it shows an OK
 * alert on the current activity with the video success or error text.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;

import java.io.File;

/**
 * See {@link ServerUrlMapper.UseCase#UPLOAD_VIDEO}
 */
public class UploadGalleryVideoController extends UploadGalleryController {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = UploadGalleryVideoController.class.getName();

	public UploadGalleryVideoController(Activity activity, File file,
			long timestamp) {
		super(activity, file, timestamp);
	}

	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return ServerUrlMapper.UseCase.UPLOAD_VIDEO;
	}
	
	@Override
	 protected void postUpload() {
		// The alert goes to ActivityUtil's current activity, not to the controller's own activity.
		// Its text comes from the decor view's resources, and the second text argument is empty.
		Util.showAlertOkay(ActivityUtil.getCurrentActivity(), getDecorView()
				.getResources().getString(R.string.videoupload_successful), "");
		
	}
	
	@Override
	protected void postErrorUpload() {
		// Used for both error responses and exceptions, so both show the same message.
		Util.showAlertOkay(ActivityUtil.getCurrentActivity(), getDecorView()
				.getResources().getString(R.string.videoupload_error), "");
	}
}
