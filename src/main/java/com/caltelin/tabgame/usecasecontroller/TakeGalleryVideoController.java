/*
 * Opens the TakeVideo activity, keeps the file and timestamp from a RESULT_OK outcome, and then
 * starts a gallery video upload with them. It sends no server request of its own: the response
 * factory, use case and params are all null, and the upload is done by
 * UploadGalleryVideoController. postUserInteraction reads the two fields that
 * processInteractionOutcome fills.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;

import com.caltelin.tabgame.NestedActivity;
import com.caltelin.tabgame.TakeVideo;
import com.caltelin.tabgame.camera.TakePictureOutcome;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import java.io.File;

/**
 * Usecase controller for taking a video and uploading it to the gallery
 */
public class TakeGalleryVideoController extends
		AbstractActivityFirstUseCaseController<Response, ResponseFactory<Response>, NestedActivity<TakePictureOutcome>, TakeVideo, TakePictureOutcome> {

    private static final String LOG_TAG = TakeGalleryVideoController.class.getName();

	/* extracted from result intent */
	private File videoFile;
	/**
	 * Zero until a RESULT_OK outcome sets it, just as videoFile stays null until then.
	 */
	private long videoTimestamp;

	public TakeGalleryVideoController(Activity ctx) {
		super(ctx);
	}

	public File getVideoFile() {
		return videoFile;
	}

	public long getVideoTimestamp() {
		return videoTimestamp;
	}

	@Override
	protected Class<TakeVideo> getActivityClass() {
		return TakeVideo.class;
	}

	@Override
	protected ResponseFactory<Response> getResponseFactory() {
		return null;
	}

	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return null;
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		return null;
	}

	@Override
	protected void processInteractionOutcome(TakePictureOutcome interactionOutcome) throws UseCaseControllerException, NoSDCardException {
		// On any other result code the fields keep their current values.
		if (!(getActitityResultCode() == Activity.RESULT_OK)) return;
		videoTimestamp = interactionOutcome.getTimeStamp();
		videoFile = interactionOutcome.getFile();
	}

	@Override
	protected void setActivityExtras(Intent intent) {
		// nothing to do here
	}

	@Override
	protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
		// nothing to do here
	}
	
	@Override
	protected void postUserInteraction() throws UseCaseControllerException {
		// Passes the fields as they stand; after a result other than RESULT_OK they still hold
		// their defaults, a null file and timestamp 0.
		new UploadGalleryVideoController(getActivity(), getVideoFile(), getVideoTimestamp()).execute();
	}

	@Override
	protected void displayResponseContent(Response response) throws UseCaseControllerException {
		// nothing to do here
	}
}
