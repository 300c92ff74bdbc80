// Stand-in for the AR SDK's native speech annotation (the native library is not here): the engine's receivers of the recognition results do nothing.
package com.ixtanix.android.vdarsdk.jni;

public class VDARSpeechRecAnnotationInternal {
    public void prepared() { }
    public void stop() { }
    public void recognizedText(String text) { }
    public void rmsChanged(float rmsdB) { }
}
