// Stand-in for the Facebook SDK 3.x Request: Facebook is not reachable, so a request completes with an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Request {
    private final Callback callback;

    private Request(Callback callback) { this.callback = callback; }

    public static Request newStatusUpdateRequest(Session session, String message, String placeId, List<String> tagIds, Callback callback) {
        return new Request(callback);
    }

    /** Calls the callback on the main thread with an error response. */
    public void executeAsync() {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new Response(null, new FacebookRequestError("Facebook is not available"))));
        }
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
