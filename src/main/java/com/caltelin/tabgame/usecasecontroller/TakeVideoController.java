/*
 * Handles a video solution for one waypoint: opens the TakeVideo activity with the waypoint id as
 * an extra, stores the file and timestamp from a successful outcome, then submits them through
 * SolveVideoController. It makes no request itself, so the response factory, use case and params
 * are null. The submission is skipped when the waypoint's time is up or no file was stored.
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
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import java.io.File;

/**
 * Usecase controller for video solvings
 */
public class TakeVideoController extends
		AbstractActivityFirstUseCaseController<Response, ResponseFactory<Response>, NestedActivity<TakePictureOutcome>, TakeVideo, TakePictureOutcome> {

	private static final String LOG_TAG = TakeVideoController.class.getName();

	private Integer waypointId;

	/* extracted from result intent */
	private File file = null;
	/**
	 * These defaults remain when the result is not RESULT_OK or the outcome is null;
	 * postUserInteraction then sees a null file and submits nothing.
	 */
	private long timestamp = 0;

	public TakeVideoController(Activity ctx, Integer waypointId) {
		super(ctx);
		this.waypointId = waypointId;
	}

	public File getFile() {
		return file;
	}

	public long getTimestamp() {
		return timestamp;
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
		if (!(getActitityResultCode() == Activity.RESULT_OK)) return;
		// A RESULT_OK with a null outcome leaves the previous values in place instead of throwing.
		if (interactionOutcome != null) {
			timestamp = interactionOutcome.getTimeStamp();
			file = interactionOutcome.getFile();
		}
	}

	@Override
	protected void setActivityExtras(Intent intent) {
        // Sends the waypoint under the same "waypointId" key as TakePhotoController.
        intent.putExtra("waypointId", waypointId);
	}

	@Override
	protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
		// nothing to do here
	}
	
	@Override
	protected void postUserInteraction() throws UseCaseControllerException {
		if (Util.checkIfTimeIsUp(getActivity(), waypointId)) return;
		if (getFile() != null) {
			SolveVideoController useCaseController = new SolveVideoController(getActivity(), waypointId, getFile(), getTimestamp());
			// Unlike the photo path, a UseCaseControllerException from the solve request is not
			// caught here; it leaves postUserInteraction, which declares it.
			useCaseController.execute();
		}
	}

	@Override
	protected void displayResponseContent(Response response) throws UseCaseControllerException {
		// nothing to do here
	}
}
