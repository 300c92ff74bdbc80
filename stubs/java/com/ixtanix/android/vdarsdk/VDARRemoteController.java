// Stand-in for the AR SDK's VDARRemoteController (its closed native engine and AR content server are not here): fetching a model makes it a known context.
package com.ixtanix.android.vdarsdk;

import android.os.Handler;
import android.os.Looper;

import com.ixtanix.android.vdarsdk.jni.ContextController;
import com.ixtanix.android.vdarsdk.jni.OnlineQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class VDARRemoteController {
    public enum VDARModelImageType { VDAR_IMAGE_TRACKING }

    /** What an Observer of a fetch is handed. */
    public static class ObserverUpdateInfo {
        private final boolean completed;
        private final ArrayList<String> fetchedContexts;
        private final String error;
        private final Object result;

        ObserverUpdateInfo(boolean completed, ArrayList<String> fetchedContexts, String error, Object result) {
            this.completed = completed; this.fetchedContexts = fetchedContexts; this.error = error; this.result = result;
        }

        public boolean isCompleted() { return completed; }
        public ArrayList<String> getFetchedContexts() { return fetchedContexts; }
        public String getError() { return error; }
        public Object getResult() { return result; }
    }

    private static final VDARRemoteController instance = new VDARRemoteController();
    private final CopyOnWriteArrayList<VDARRemoteControllerListener> listeners = new CopyOnWriteArrayList<>();

    public static VDARRemoteController getInstance() { return instance; }

    /** There is no test server to switch to. */
    public void setUseRemoteTestServer(boolean enable) { }

    public void addProgressListener(VDARRemoteControllerListener l) { listeners.addIfAbsent(l); }

    public void removeProgressListener(VDARRemoteControllerListener l) { listeners.remove(l); }

    /** Makes the model a known context, then reports completion (on the main thread) to the observer and the progress listeners. */
    public void fetchRemoteModelAsynchronously(final String remoteId, final Observer observer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ContextController.getInstance().getContext(remoteId) == null)
                    ContextController.getInstance().putContext(new VDARContext(remoteId));
                for (VDARRemoteControllerListener l : listeners) l.onSyncProgress(VDARRemoteController.this, 100, true, "");
                observer.update(null, new ObserverUpdateInfo(true, new ArrayList<>(Collections.singletonList(remoteId)), null, null));
            }
        });
    }

    /** The licence server always refuses: no signature. */
    public void fetchRemoteCertificateSignatureAsynchronously(String remoteCertName, Observer observer) { reportNoServer(observer); }

    /** There is no AR content server, so this fetch completes without a result. */
    public void fetchRemoteModelImageAsynchronously(String remoteId, VDARModelImageType type, Observer observer) { reportNoServer(observer); }

    private void reportNoServer(final Observer observer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { observer.update(null, new ObserverUpdateInfo(true, new ArrayList<String>(), "No AR content server", null)); }
        });
    }

    public void performOnlineQuery(OnlineQuery query) { }

    public void sendDetectionHitForModel(String modelTag) { }

    public void sendJournalEvent(String tag, String additionalData) { }
}
