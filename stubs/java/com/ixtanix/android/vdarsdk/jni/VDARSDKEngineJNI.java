// Stand-in for the AR SDK's VDARSDKEngineJNI (the native library is not here): there is no native rendering thread to register.
package com.ixtanix.android.vdarsdk.jni;

public class VDARSDKEngineJNI {
    public static void setRenderingThread() { }
}
