// Stand-in for the AR SDK's native ImageTexture (the native library is not here): a grabbed camera frame; with no camera none is made.
package com.ixtanix.android.vdarsdk.jni;

public class ImageTexture { }
