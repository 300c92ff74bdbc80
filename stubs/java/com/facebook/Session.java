// Stand-in for the Facebook SDK 3.x Session (the SDK is not here): no session ever opens, so there is no active session.
package com.facebook;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

public class Session {
    private Session() {}

    /** Always null: no session is ever opened. */
    public static Session getActiveSession() { return null; }

    public boolean isOpened() { return false; }

    public List<String> getPermissions() { return Collections.emptyList(); }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        throw new UnsupportedOperationException("Cannot request publish authorization for a session that is not open");
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, String... permissions) {}
    }
}
