// Stand-in for the AR SDK's audio AsyncTaskListener (its closed native engine is not here): told when a DownloadResource has finished.
package com.ixtanix.android.vdarsdk.audio;

public interface AsyncTaskListener {
    void onTaskCompleted();
}
