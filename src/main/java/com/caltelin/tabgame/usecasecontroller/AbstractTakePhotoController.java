/*
 * Launches the TakePhoto activity and, once it returns, post-processes the picture it produced.
 * processInteractionOutcome keeps the file and timestamp only for an OK result.
 * postUserInteraction then hands the file to a background task, which rescales it through
 * BitmapUtil and afterwards calls the subclass hook postProcessing on the UI thread. The
 * server-request hooks inherited from the base classes return null or do nothing here, so
 * subclasses only decide what happens with the processed image.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.caltelin.tabgame.NestedActivity;
import com.caltelin.tabgame.TakePhoto;
import com.caltelin.tabgame.camera.TakePictureOutcome;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.BitmapUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import java.io.File;

public abstract class AbstractTakePhotoController extends AbstractActivityFirstUseCaseController<Response, ResponseFactory<Response>, NestedActivity<TakePictureOutcome>, TakePhoto, TakePictureOutcome> {
    private static final String LOG_TAG = AbstractTakePhotoController.class.getName();
    private File imageFile;
    private long imageTimestamp;
    /**
     * The four bounds and the JPEG quality are passed unchanged to BitmapUtil.postProcessing: 1024
     * for both minimum sides, 2048 for both maximum sides, and quality 95.
     */
    private static final float MINIMAGEWIDTH = 1024;
    private static final float MINIMAGEHEIGHT = MINIMAGEWIDTH;
    private static final float MAXIMAGEWIDTH = 2048;
    private static final float MAXIMAGEHEIGHT = MAXIMAGEWIDTH;
    private static final int JPEG_QUALITY = 95;

    public AbstractTakePhotoController(Activity activity) {
        super(activity);
    }

    public File getImageFile() {
        return imageFile;
    }

    public long getImageTimestamp() {
        return imageTimestamp;
    }

    /**
     * A cancelled or failed activity, or a null outcome, leaves imageFile and imageTimestamp as
     * they were: null and 0 unless an earlier call set them.
     */
    @Override
    protected void processInteractionOutcome(TakePictureOutcome interactionResult) throws UseCaseControllerException, NoSDCardException {
        if (this.getActitityResultCode() == Activity.RESULT_OK && interactionResult != null) {
            this.imageTimestamp = interactionResult.getTimeStamp();
            this.imageFile = interactionResult.getFile();
        }
    }

    @Override
    protected Class<TakePhoto> getActivityClass() {
        return TakePhoto.class;
    }

    /**
     * getImageFile() may still be null if the user cancelled, and that null is passed on to the
     * task.
     */
    @Override
    protected void postUserInteraction() throws UseCaseControllerException {
        // This scales the image on a background thread, then runs the subclass hook on the UI thread.
        new ProcessImageTask().execute(getImageFile());
    }

    private class ProcessImageTask extends AsyncTask<File, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(File... file) {
            // Each file is processed on its own, so an exception for one file is logged and the
            // loop carries on with the next.
            for (File aFile : file) {
                try {
                    BitmapUtil.postProcessing(getActivity(), aFile, MINIMAGEWIDTH, MINIMAGEHEIGHT, MAXIMAGEWIDTH, MAXIMAGEHEIGHT, JPEG_QUALITY);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
            // The returned string is ignored by onPostExecute; it exists only to satisfy the
            // AsyncTask result type.
            return "";
        }

        @Override
        protected void onPostExecute(String res) {
            // This runs on the UI thread after doInBackground has finished, including when
            // processing failed, so postProcessing is always reached.
            postProcessing();
        }

    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract void postProcessing();

    @Override
    protected IParamsHolder<Activity> getParams() {
        return null;
    }

    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        return null;
    }

    @Override
    protected ResponseFactory<Response> getResponseFactory() {
        return null;
    }

    @Override
    protected void displayResponseContent(Response response) throws UseCaseControllerException {
        //not necessary
    }

    @Override
    protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
        //not necessary
    }
}
