// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: with no session ever opening and no dialog ever
// presented, the activity's lifecycle calls have nothing to hand on.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {}

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {}

    public void onPause() {}

    public void onDestroy() {}

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {}
}
