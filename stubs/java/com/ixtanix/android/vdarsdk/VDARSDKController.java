// Stand-in for the AR SDK's VDARSDKController (its closed native engine is not here): holds the started SDK, the AR activity, receivers and known contexts, and checks the licence; unlicensed, nothing is recognised.
package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixtanix.android.vdarsdk.jni.ContextController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VDARSDKController {
    public enum ImageStreamType { RENDERING, RECOGNITION }

    public static final int EXTERNAL_STORAGE_REQUEST_ID = 1;
    private static VDARSDKController instance;
    private final String apiKey;
    private Activity activity;
    private final ArrayList<VDARSDKControllerEventReceiver> receivers = new ArrayList<>();
    private final Set<String> ignored = new HashSet<>();
    private final Map<Integer, Runnable> pendingPermissions = new HashMap<>();
    private final VDARLocalizationManager localizationManager = new VDARLocalizationManager();
    private boolean playingContent, preventNotification, licensed;
    VDARAnnotationView annotationView;

    private VDARSDKController(String apiKey) { this.apiKey = apiKey; }

    public static void startSDK(Context context, String path, String key) {
        new File(path).mkdirs();
        instance = new VDARSDKController(key);
    }

    public static VDARSDKController getInstance() { return instance; }

    public static Activity getAndroidActivity() { return instance == null ? null : instance.activity; }

    public static void log(int priority, String tag, String msg) { Log.println(priority, tag, String.valueOf(msg)); }

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else new Handler(Looper.getMainLooper()).post(r);
    }

    /** There is no rendering thread (no renderer): the task runs at once. */
    public void runInRenderingThread(Runnable r) { r.run(); }

    public void setActivity(Activity activity) { this.activity = activity; }

    public synchronized void registerEventReceiver(VDARSDKControllerEventReceiver r) { if (!receivers.contains(r)) receivers.add(r); }

    public synchronized void unregisterEventReceiver(VDARSDKControllerEventReceiver r) { receivers.remove(r); }

    /** The registered receivers, without activities that are finishing or gone. */
    private synchronized ArrayList<VDARSDKControllerEventReceiver> receivers() {
        ArrayList<VDARSDKControllerEventReceiver> list = new ArrayList<>();
        for (VDARSDKControllerEventReceiver r : receivers)
            if (!(r instanceof Activity) || !((Activity) r).isFinishing() && !((Activity) r).isDestroyed()) list.add(r);
        return list;
    }

    /** Unlicensed, the engine recognises no code either way. */
    public void setEnableCodesRecognition(boolean enable) { }

    public ArrayList<String> getAllContextIDs() { return ContextController.getInstance().getContextIDs(); }

    public VDARContext getContext(String id) { return ContextController.getInstance().getContext(id); }

    public int getNbModelsInDB() { return getAllContextIDs().size(); }

    public synchronized void setVisionContextIgnored(String id, boolean ignore) { if (ignore) ignored.add(id); else ignored.remove(id); }

    /** Unloads the vision state of the AR view; contexts are kept, their ignore flags are cleared. */
    public synchronized void unloadAll() { ignored.clear(); }

    /** Loading is done when the SDK starts, so the task runs at once. */
    public void addNewAfterLoadingTask(Runnable task) { task.run(); }

    public void requestPermission(String permission, int requestId, Runnable onGranted) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) { onGranted.run(); return; }
        pendingPermissions.put(requestId, onGranted);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable r = pendingPermissions.remove(requestCode);
        if (r != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) r.run();
    }

    public void releaseMemory() { }

    public String getAPIKey() { return apiKey; }

    public VDARAnnotationView getCurrentAnnotationView() { return annotationView; }

    public Class<?> getCustomWebviewActivityClass() { return null; }

    /** Unlicensed, the engine has recognised no context. */
    public String getLastContextId() { return null; }

    public VDARLocalizationManager getLocalizationManager() { return localizationManager; }

    public NotificationFactory getNotificationFactory() { return null; }

    public boolean isBookmarkSupportEnabled() { return false; }

    public String onAjaxAppRequestGenerated(String url, String data) { return null; }

    public void onReceiveContentEvent(String type, String content) { log(Log.VERBOSE, "VDARSDKController", type + ": " + content); }

    public void onRequireSynchronization(ArrayList<VDARPrior> priors) { for (VDARSDKControllerEventReceiver r : receivers()) r.onRequireSynchronization(priors); }

    public void openARView(long arviewHandle) { }

    public void setPlayingContent(boolean playing) { playingContent = playing; }

    public void setPreventNotification(boolean prevent) { preventNotification = prevent; }

    public void startCamera(ImageStreamType type) { }

    public void stopCamera(ImageStreamType type) { }

    /**
     * The engine's licence check, when an AR view starts: a stored signature of the licence data,
     * else one asked of the licence server. The SDK's certificate is not here, so none verifies:
     * unlicensed, the engine recognises nothing.
     */
    void checkLicence() {
        if (licensed) return;
        byte[] signature = PlatformHelper.getStoredSignature();
        if (signature != null) certificateSignature(signature);
        else PlatformHelper.fetchRemoteSignature(apiKey, 0, 0);
    }

    /** The engine's answer to a signature (empty when the licence server refused). */
    public void certificateSignature(byte[] signature) {
        licensed = signature.length > 0 && PlatformHelper.verifyCertificateSignature(new byte[0], signature, PlatformHelper.getStoredLicenseData());
        if (!licensed) log(Log.WARN, "VDARSDKController", "AR SDK not licensed: recognition stays off");
    }
}
