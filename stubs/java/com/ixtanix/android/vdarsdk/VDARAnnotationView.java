// Stand-in for the AR SDK's VDARAnnotationView (its closed native engine, renderer and camera are not here): a plain layout; with no camera it sees nothing.
package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VDARAnnotationView extends FrameLayout {
    private float animationSpeed = 1f;

    public VDARAnnotationView(Context context) { super(context); }

    public VDARAnnotationView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAnimationSpeed(float speed) { animationSpeed = speed; }

    /** Becomes the current AR view; the engine checks its licence. */
    public void onResume() {
        VDARSDKController.getInstance().annotationView = this;
        VDARSDKController.getInstance().checkLicence();
    }

    public void onPause() {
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
