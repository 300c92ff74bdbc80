/*
 * Video form of the capture wrapper: it wraps VideoCaptureActivity and shows the video upload
 * error alert, with an empty second text, whenever the capture result cannot be turned into an
 * outcome.
 */
package com.caltelin.tabgame;

import android.app.Activity;

import com.caltelin.tabgame.system.Util;

public class TakeVideo extends TakeMedia {

    private static final String LOG_TAG = TakeVideo.class
            .getName();

    @Override
    protected Class<? extends Activity> getWrappedActivityClass() {
        return VideoCaptureActivity.class;
    }

    @Override
    void errorCreateOutcome() {
        postError();
    }

    protected void postError()
    {
        Util.showAlertOkay(this, getResources().getString(R.string.videoupload_error), "");
    }
}
