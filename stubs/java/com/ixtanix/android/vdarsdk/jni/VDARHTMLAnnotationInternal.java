// Stand-in for the AR SDK's native HTML annotation (the native library is not here): holds the values VDARHTMLAnnotation reads; calls into the engine do nothing.
package com.ixtanix.android.vdarsdk.jni;

public class VDARHTMLAnnotationInternal {
    private float width, height;
    private boolean hidden;
    private String modelPath;
    private final Point position = new Point();
    private SceneNode parentNode;

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public Point getPosition() { return position; }
    public SceneNode getParentNode() { return parentNode; }
    public boolean isHidden() { return hidden; }
    public String getModelPath() { return modelPath; }
    public void evalAnnotationJS(String js) { }
    public void doJavascriptEvents(EventType type) { }
    public void delete() { }
}
