// Stand-in for the AR SDK's native SceneNode (the native library is not here): a held node size.
package com.ixtanix.android.vdarsdk.jni;

public class SceneNode {
    private float width, height;

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
