/*
 * Uploads one media file to the gallery as a file upload request and reports the outcome through
 * two hooks that subclasses implement. getParams describes the file and the upload moment,
 * createJconClient attaches the file itself, and the handlers route outcomes to the hooks. An
 * offline response and displaySolveResponseContent lead to postUpload; an error response or
 * exception leads to postErrorUpload. Subclasses choose the use case and the messages.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.location.Location;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.client.FileUploadClient;
import com.caltelin.tabgame.client.IJsonClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.EmptySuccessResponse;
import com.caltelin.tabgame.response.EmptySuccessResponseFactory;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.SolveQuestResponse;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.io.File;

public abstract class UploadGalleryController
		extends
		AbstractServerRequestUseCaseController<EmptySuccessResponse, EmptySuccessResponseFactory> {

	private static final String LOG_TAG = UploadGalleryController.class.getName();

	/**
	 * Kept for callers through getTimestamp; the request's timestamp parameter is taken from the
	 * current server time instead.
	 */
	protected long timestamp;
	protected File file;

	public UploadGalleryController(Activity activity, File file, long timestamp) {
		super(activity);
		this.file = file;
		this.timestamp = timestamp;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		IParamsHolder<Activity> retval = new ParamsHolder<Activity>(getActivity());
		retval.setParameter("filename", file.getName());
		// The upload moment as server time, not the capture timestamp passed to the constructor.
		retval.setParameter("timestamp", EventPreference.getInstance().getCurrentServerTimeAsString(getActivity()));
		retval.setParameter("isSolutionImage", "0");
		// Whole kilobytes, rounded down by integer division: a 2,500-byte file is sent as "2 KB".
		// A missing file gives "0 KB", since File.length returns 0 for it.
		retval.setParameter("fileSize", String.valueOf(file.length() / 1024) + " KB");
		/*
		 * put current location if available
		 */
		Location location = getCurrentLocation();
		// Without a known location, lat, lng and alt are left out of the request.
		if (location != null) {
			retval.setParameter("lat", String.valueOf(location.getLatitude()));
			retval.setParameter("lng", String.valueOf(location.getLongitude()));
			retval.setParameter("alt", String.valueOf(location.getAltitude()));
		}
		return retval;
	}

	@Override
	protected IJsonClient<EmptySuccessResponse, EmptySuccessResponseFactory> createJconClient(
			EmptySuccessResponseFactory responseFactory) {
		FileUploadClient<EmptySuccessResponse, EmptySuccessResponseFactory> client = new FileUploadClient<EmptySuccessResponse, EmptySuccessResponseFactory>(
				responseFactory);
		// The file itself is attached under the name "file"; the other parameters only describe
		// it.
		client.addFile("file", file);
		return client;
	}

	@Override
	protected EmptySuccessResponseFactory getResponseFactory() {
		return new EmptySuccessResponseFactory();
	}

	@Override
	protected void displayResponseContent(EmptySuccessResponse response) throws UseCaseControllerException {
		// nothing to do here
	}

	/**
	 * Runs the post upload step.
	 * @param responseContent
	 */
	protected void displaySolveResponseContent(SolveQuestResponse responseContent) {
		postUpload();
	}

	@Override
	protected void onOfflineResponse(OfflineClientException exception, ServerUrlMapper.UseCase currentUseCase) {
		// The base handling runs first, then the success hook, so an offline upload is reported
		// like a successful one.
		super.onOfflineResponse(exception, currentUseCase);

		postUpload();
	}

	/**
	 * Shows some popup in case of an error.
	 */
	@Override
	protected void onErrorResponse(ErrorResponse response) throws UseCaseControllerException {
		// The base error handling runs before the subclass error hook.
		super.onErrorResponse(response);
		postErrorUpload();
	}

	@Override
	protected void onExceptionResponse(DorvarioException exception,
									   ServerUrlMapper.UseCase currentUseCase) {
		super.onExceptionResponse(exception, currentUseCase);
		postErrorUpload();
	}

	/**
	 * Package-private hooks; the subclasses in this package override them as protected.
	 */
	abstract void postUpload();
	
	abstract void postErrorUpload();
}
