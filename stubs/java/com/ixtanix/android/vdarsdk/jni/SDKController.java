// Stand-in for the AR SDK's native SDKController (the native library is not here): holds the application state the Java side reports.
package com.ixtanix.android.vdarsdk.jni;

public class SDKController {
    public enum ApplicationState { ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN }

    private static final SDKController instance = new SDKController();
    private ApplicationState state;

    public static SDKController getInstance() { return instance; }

    public ApplicationState getCurrentApplicationState() { return state; }

    public void applicationStateChanged(ApplicationState state) { this.state = state; }
}
