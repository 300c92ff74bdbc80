// Stand-in for the AR SDK's FrameGrabberCallback (its closed native engine is not here): receives a grabbed camera frame.
package com.ixtanix.android.vdarsdk;

import com.ixtanix.android.vdarsdk.jni.ImageTexture;

public interface FrameGrabberCallback {
    void frameGrabbed(ImageTexture newTexture);
}
