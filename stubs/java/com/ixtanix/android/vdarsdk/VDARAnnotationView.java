// Stand-in for the AR SDK's VDARAnnotationView (its closed native engine, renderer and camera are not here): a plain layout that, with no camera, "sees" what the AR activity's Intent hands it.
package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VDARAnnotationView extends FrameLayout {
    /** String extra of the AR activity's Intent: remote id of the image target the camera sees. */
    public static final String EXTRA_SEEN_IMAGE_TARGET = "com.ixtanix.android.vdarsdk.SEEN_IMAGE_TARGET";
    /** String extra of the AR activity's Intent: text of the code (QR, barcode) the camera sees. */
    public static final String EXTRA_SEEN_CODE = "com.ixtanix.android.vdarsdk.SEEN_CODE";

    private float animationSpeed = 1f;
    private boolean resumed;

    public VDARAnnotationView(Context context) { super(context); }

    public VDARAnnotationView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAnimationSpeed(float speed) { animationSpeed = speed; }

    /** Becomes the current AR view; once the activity's resume has run, delivers what it sees. */
    public void onResume() {
        final VDARSDKController controller = VDARSDKController.getInstance();
        controller.annotationView = this;
        resumed = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity a = VDARSDKController.getAndroidActivity();
                if (resumed && a != null) controller.deliverSeen(a.getIntent());
            }
        });
    }

    public void onPause() {
        resumed = false;
        if (VDARSDKController.getInstance().annotationView == this) VDARSDKController.getInstance().annotationView = null;
    }

    public int getPPI() { return getResources().getDisplayMetrics().densityDpi; }

    /** Nothing is rendered, so there is no image to write. */
    public boolean renderToImage(String path) { return false; }

    public void queueEvent(Runnable r) { VDARSDKController.getInstance().runInRenderingThread(r); }

    /** There is no camera: no frame is grabbed. */
    public void grabStillCameraFrame(FrameGrabberCallback callback) { callback.frameGrabbed(null); }

    public void grabStreamingCameraFrame(FrameGrabberCallback callback) { callback.frameGrabbed(null); }
}
