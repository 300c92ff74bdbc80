// Stand-in for the AR SDK's native OnlineQuery (the native library is not here): an online recognition query of the engine.
package com.ixtanix.android.vdarsdk.jni;

public class OnlineQuery { }
