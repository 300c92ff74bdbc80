// Stand-in for the AR SDK's native engine entry points (VDARSDKEngine; the native library is not here): the callbacks into native code have no receiver and do nothing, but the licence signature's, which goes to the SDK controller.
package com.ixtanix.android.vdarsdk.jni;

import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.util.Arrays;

public class VDARSDKEngine {
    public static void runCallback(long callbackPtr, boolean success, String error, long userInfoPtr) { }
    public static void runCallback2(long callbackPtr, long userInfo1, long userInfo2) { }
    public static void runLambda(long lambdaPtr) { }
    public static void runLambda(long lambdaPtr, String content, int statusCode) { }
    public static void runLambda(long lambdaPtr, boolean error, String message) { }
    public static void runLambdaFrameGrabber(long lambdaPtr, ImageTexture texture) { }
    public static void VDARSDK_callback_CertificateSignature(long callbackPtr, long userInfoPtr, byte[] data, int length) {
        VDARSDKController.getInstance().certificateSignature(Arrays.copyOf(data, length));
    }
    public static void loadImageDataIntoOpenGLTexture_callback(int target, int textureID, float[] textureCoordinates, long callbackPtr, long userInfoPtr, String error) { }
}
