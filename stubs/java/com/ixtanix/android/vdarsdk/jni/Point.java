// Stand-in for the AR SDK's native Point (the native library is not here): a held screen position.
package com.ixtanix.android.vdarsdk.jni;

public class Point {
    private float x, y;

    public float getX() { return x; }

    public float getY() { return y; }
}
