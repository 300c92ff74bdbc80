// Stand-in for the AR SDK's DeviceCameraImageSender (its closed native engine is not here): there is no camera, so no frames are sent; what the AR view sees comes from VDARAnnotationView's Intent extras.
package com.ixtanix.android.vdarsdk.camera;

import java.io.IOException;

public class DeviceCameraImageSender {
    public DeviceCameraImageSender() throws IOException { }
}
