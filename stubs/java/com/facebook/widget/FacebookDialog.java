// Stand-in for the Facebook SDK 3.x FacebookDialog: the native share dialog needs the Facebook app's
// platform service, which this stand-in does not offer, so it can never be presented.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {
    private FacebookDialog() {}

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) { return false; }

    public PendingCall present() { throw new IllegalStateException("the Facebook share dialog cannot be presented"); }

    public enum ShareDialogFeature { SHARE_DIALOG }

    public static class PendingCall {
        private PendingCall() {}
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class ShareDialogBuilder {
        public ShareDialogBuilder(Activity activity) {}

        public ShareDialogBuilder setDescription(String description) { return this; }

        public ShareDialogBuilder setLink(String link) { return this; }

        /** Fails as the real builder does when the dialog cannot be presented. */
        public FacebookDialog build() { throw new IllegalStateException("Unable to create the share dialog: the Facebook app is not here"); }
    }
}
