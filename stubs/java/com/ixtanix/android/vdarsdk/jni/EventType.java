// Stand-in for the AR SDK's native EventType (the native library is not here): annotation events sent to page scripts.
package com.ixtanix.android.vdarsdk.jni;

public enum EventType { SHOW }
