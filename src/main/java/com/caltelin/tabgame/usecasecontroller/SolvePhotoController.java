/*
 * Photo variant of SolveMediaController: it uses the ConfirmPhotoSolutionUpload activity and the
 * UPLOAD_IMAGE use case, and reports photoupload_successful after success. On an error response or
 * an exception, it first runs the inherited handling and then shows the photoupload_error alert.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.activities.ConfirmPhotoSolutionUpload;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;

import java.io.File;

/**
 *
 * Controller for media (Photo Solution) uploads
 *
 */
public class SolvePhotoController extends SolveMediaController {

    private static final String LOG_TAG = SolvePhotoController.class.getName();

    public SolvePhotoController(Activity activity, Integer waypointId, File file, long timestamp) {
        super(activity, waypointId, file, timestamp);
    }

    @Override
    protected Class<ConfirmPhotoSolutionUpload> getActivityClass() {
        return ConfirmPhotoSolutionUpload.class;
    }

    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        return ServerUrlMapper.UseCase.UPLOAD_IMAGE;
    }

    @Override
    int getUiFeedbackResourceId() {
        return R.string.photoupload_successful;
    }

    @Override
    protected void onErrorResponse(ErrorResponse errorResponse) throws UseCaseControllerException {
        super.onErrorResponse(errorResponse);
        // The alert is added after the standard error handling, not in place of it.
        postErrorUpload();
    }

    @Override
    protected void onExceptionResponse(DorvarioException ex, ServerUrlMapper.UseCase useCase) {
        super.onExceptionResponse(ex, useCase);
        // This runs for exceptions dispatched to the controller; the forced-sync offline path in
        // SolveMediaController calls its superclass method directly and bypasses this override.
        postErrorUpload();
    }

    /**
     * The message comes from the decor view's resources, and the second argument to showAlertOkay
     * is an empty string.
     */
    protected void postErrorUpload() {
        Util.showAlertOkay(
                getActivity(),
                getDecorView().getResources().getString(R.string.photoupload_error),
                ""
        );
    }

}
