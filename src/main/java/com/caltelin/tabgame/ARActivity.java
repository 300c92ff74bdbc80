/*
 * Runs the camera AR view of the shared SDK controller and returns to the caller with RESULT_OK
 * once something is recognized: a scanned code's data under KEY_QR_SCANNED, or the remote ID of
 * the last entered vision context under KEY_REMOTE_ID. The caller uses intent extras to choose
 * whether code recognition is on and which context IDs may match. Every other context is set
 * ignored on each resume. The activity registers itself with the controller in onCreate,
 * re-registers and listens for sync progress in onResume, and drops the listener and unloads
 * everything in onPause.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.ixtanix.android.vdarsdk.VDARAnnotationView;
import com.ixtanix.android.vdarsdk.VDARCode;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARPrior;
import com.ixtanix.android.vdarsdk.VDARRemoteController;
import com.ixtanix.android.vdarsdk.VDARRemoteControllerListener;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.VDARSDKControllerEventReceiver;
import com.ixtanix.android.vdarsdk.camera.DeviceCameraImageSender;

import java.io.IOException;
import java.util.ArrayList;

public class ARActivity extends DefaultBackgroundActivity implements VDARSDKControllerEventReceiver, VDARRemoteControllerListener {

    private final static String LOG_TAG = ARActivity.class.getName();

    /**
     * Optional ArrayList of context IDs; when the extra is absent, disableARContext leaves every
     * context's ignored flag as it is.
     */
    public static final String PARAM_ALLOWED_IDs = "PARAM_ALLOWED_IDs";
    /**
     * Boolean extra that defaults to false when missing, so code recognition and the scanner
     * overlay are off unless the caller asks for them.
     */
    public static final String PARAM_ALLOW_CODE_RECOGNITION = "PARAM_ALLOW_CODE_RECOGNITION";

    public static final String KEY_QR_SCANNED = "KEY_QR_SCANNED";
    public static final String KEY_REMOTE_ID = "KEY_REMOTE_ID";

    /**
     * Remote ID of the most recently entered context; empty means none has been entered yet, so
     * back press keeps its default behaviour and a context exit does nothing.
     */
    private String remoteId = "";


    private VDARAnnotationView annotationView = null;
    private ProgressBar progressSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is a process-wide singleton, so this activity is registered as its host
        // and event receiver before the layout's AR view is inflated.
        VDARSDKController.getInstance().setActivity(this);
        VDARSDKController.getInstance().registerEventReceiver(this);

        try {
            new DeviceCameraImageSender();
        } catch (IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }

        setContentView(R.layout.ar_activity);

        annotationView = (VDARAnnotationView) findViewById(R.id.arview);
        annotationView.setAnimationSpeed(1.0f);

        // Show a progress bar while the application is synchronizing
        progressSync = (ProgressBar) findViewById(R.id.progressbar);

        View view = findViewById(R.id.qr_scanner_view);
        // Keeps the SDK's code recognition flag and the scanner overlay in step: both are on, or
        // recognition is off and the overlay is removed from layout with GONE.
        boolean allowQRCode = getIntent().getBooleanExtra(PARAM_ALLOW_CODE_RECOGNITION, false);
        if (allowQRCode) {
            VDARSDKController.getInstance().setEnableCodesRecognition(true);
            view.setVisibility(View.VISIBLE);
        } else {
            VDARSDKController.getInstance().setEnableCodesRecognition(false);
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only in onCreate, so the shared controller points at this
        // activity again when it returns to the foreground.
        VDARSDKController.getInstance().setActivity(this);

        annotationView.onResume();
        VDARRemoteController.getInstance().addProgressListener(this);
        // Context filtering is reapplied on each resume, after the previous onPause has called
        // unloadAll.
        disableARContext();
    }

    /**
     * Applies the PARAM_ALLOWED_IDs whitelist to every context the controller knows: listed IDs
     * are un-ignored and all others are ignored. For example, allowed ["a"] with known ["a", "b"]
     * leaves "a" active and "b" ignored. An empty list ignores every context, and a missing extra
     * changes nothing.
     */
    private void disableARContext() {
        ArrayList<String> allowedIds = null;
        if (getIntent() != null) {
            allowedIds = getIntent().getStringArrayListExtra(PARAM_ALLOWED_IDs);
        }
        if (allowedIds != null) {
            ArrayList<String> allIds = VDARSDKController.getInstance().getAllContextIDs();
            for (String id : allIds) {
                if (allowedIds.contains(id)) {
                    VDARSDKController.getInstance().setVisionContextIgnored(id, false);
                } else {
                    VDARSDKController.getInstance().setVisionContextIgnored(id, true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        annotationView.onPause();
        VDARRemoteController.getInstance().removeProgressListener(this);
        VDARSDKController.getInstance().unloadAll();
    }

    @Override
    public void onFatalError(final String errorDescription) {
        // Posts to the UI thread so the exception carrying the SDK's error description is thrown
        // there rather than on the thread that reported the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new NullPointerException(errorDescription);
            }
        });
    }

    @Override
    protected void onDestroy() {
        VDARSDKController.getInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Once a context has been entered, back returns that context's remote ID as a success
        // result instead of the default cancelled result.
        if (!remoteId.isEmpty()) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_REMOTE_ID, remoteId));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.GONE;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_quest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        VDARSDKController.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (VDARSDKController.getInstance() != null) {
            VDARSDKController.getInstance().releaseMemory();
        }
    }

    /**
     * Notificaiton that a list of codes (QR, barcodes) were recognized in the image
     *
     * @param codes List of codes that are recognized in the image
     */
    @Override
    public void onCodesRecognized(ArrayList<VDARCode> codes) {
        Log.v(LOG_TAG, "Code recongized:");
        Log.v(LOG_TAG, "" + codes);
        // Special codes are skipped. The first remaining code's data is parsed as a URI and
        // returned as a string under KEY_QR_SCANNED, and the activity finishes.
        for (VDARCode code : codes) {
            if (code.isSpecialCode()) {
                continue;
            }
            Uri uri = Uri.parse(code.getCodeData());
            if (uri != null) {
                setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_QR_SCANNED, uri.toString()));
                finish();
            }
        }
    }

    /**
     * Callback of the remote controller when the synchronization is progressing
     *
     * @param controller        The controller handling the synchronization
     * @param progressTotal     The global progress of the synchronization
     * @param synchronizeVision If set to true, the index is being synchronized
     * @param progressStatus    A textual description of the synchronization progress. Useful for
     *                          displaying a progress bar in the UI
     */
    @Override
    public void onSyncProgress(VDARRemoteController controller, float progressTotal, boolean synchronizeVision, String progressStatus) {
        // Display a progress bar during synchronization
        if (progressSync != null) {
            // A total below 100 is scaled by ten onto the bar; for example, 42.5 becomes 425. The
            // bar is made visible and brought above the AR view only when it is not already
            // visible.
            if (progressTotal < 100) {
                progressSync.setProgress((int) (10 * progressTotal));
                if (progressSync.getVisibility() != ProgressBar.VISIBLE) {
                    progressSync.setVisibility(ProgressBar.VISIBLE);
                    progressSync.bringToFront();
                }
            } else {
                // If for a previous synchronize it was set to visible, hide it
                if (progressSync.getProgress() < 1000) {
                    progressSync.setProgress(1000);
                    progressSync.setVisibility(ProgressBar.INVISIBLE);
                }
            }
        }
    }


    @Override
    public void onEnterContext(VDARContext context) {
        Log.v(LOG_TAG, "Context " + context + " detected.");
        if (context != null) {
            // Only the latest entered context's remote ID is kept, and each new entry overwrites
            // the previous one.
            remoteId = context.getRemoteID();
        }
    }

    @Override
    public void onExitContext(VDARContext context) {
        Log.v(LOG_TAG, "Context " + context + " lost.");
        // Losing a context ends the activity with the stored remote ID, giving the same result as
        // a back press.
        if (!remoteId.isEmpty()) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_REMOTE_ID, remoteId));
            finish();
        }
    }

    @Override
    public void onPresentAnnotations() {

    }

    @Override
    public void onAnnotationsHidden() {

    }

    @Override
    public void onRequireSynchronization(ArrayList<VDARPrior> priors) {
    }

    @Override
    public void onTrackingStarted(int contextNumber, int i) {
    }
}
