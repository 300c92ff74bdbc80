/*
 * A debug screen whose buttons exercise app subsystems. They log stored box counts and queued
 * websocket messages, start and stop a beacon scan loop, crash the app, and toggle a live GPS
 * readout. Click and beacon listeners are attached in onResume and detached in onPause. Location
 * callbacks from the base activity and finished beacon scan intervals both write into the one log
 * TextView. Beacon output replaces the view's text, while GPS lines build up in a separate string
 * that is written back on the next location event.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.dorvario.espotowebsocket.model.SocketMessage;
import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.ibeacon.bleScanner.BleError;
import com.caltelin.tabgame.ibeacon.dataService.model.BlBluloc;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.WSClientQueuePreference;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;

public class TestActivity extends DefaultBackgroundActivity implements View.OnClickListener {

    private static final String LOG_TAG = TestActivity.class.getName();

    private TextView testDensity;
    private View fast;
    private View crash;
    private View toggleGps;
    private View button2;
    private View btnWSOfflineQueue;
    private View startBluScan;
    private View stopBluScan;
    private TextView log;

    /**
     * Beacon lines found since the last start-scan tap, oldest first. Entries are added on each
     * scan interval and never deduplicated, so a beacon seen in three intervals appears three
     * times.
     */
    private ArrayList<String> foundBlulocs = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);

        testDensity = (TextView) findViewById(R.id.test_density);
        fast = findViewById(R.id.test_fast);
        crash = findViewById(R.id.test_force_crash);
        toggleGps = findViewById(R.id.test_toggle_gps_info);
        button2 = findViewById(R.id.test_database);
        btnWSOfflineQueue = findViewById(R.id.test_show_ws_queue);
        startBluScan = findViewById(R.id.test_start_blu_scan);
        stopBluScan = findViewById(R.id.test_stop_blu_scan);
        log = (TextView) findViewById(R.id.test_bluloc);

    }

    /**
     * While true, location callbacks prepend readings to the log. It starts true, so the first
     * service connect is shown.
     */
    private boolean showGPSInfo = true;
    /**
     * Accumulated GPS text, newest line first. Beacon output replaces the view text but leaves
     * this string intact, so the next GPS line brings the earlier GPS lines back into view.
     */
    private String logText = "";

    @Override
    protected void onResume() {
        super.onResume();

        // Falls back to 1 if the display metrics can't be read.
        double density = 1;
        try {
            density = getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Error reading device density", e);
        }

        testDensity.setText("Density: " + String.valueOf(density));

        fast.setOnClickListener(this);
        crash.setOnClickListener(this);
        toggleGps.setOnClickListener(this);
        button2.setOnClickListener(this);
        btnWSOfflineQueue.setOnClickListener(this);
        startBluScan.setOnClickListener(this);
        stopBluScan.setOnClickListener(this);
        // Registered here and removed in onPause, so scan callbacks only arrive while this screen
        // is resumed.
        IBeaconManager.getInstance(this).registerIBeaconsListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fast.setOnClickListener(null);
        crash.setOnClickListener(null);
        toggleGps.setOnClickListener(null);
        button2.setOnClickListener(null);
        btnWSOfflineQueue.setOnClickListener(null);
        startBluScan.setOnClickListener(null);
        stopBluScan.setOnClickListener(null);
        IBeaconManager.getInstance(this).unregisterIBeaconsLinstener(this);
    }

    @Override
    public void onClick(View v) {
        Util.singleButtonVibration(this);

        if (v.getId() == R.id.test_fast) {
            Log.d(LOG_TAG, "---empty");
        } else if (v.getId() == R.id.test_force_crash) {
            // Throws out of the click handler, so tapping this button crashes the app.
            throw new NullPointerException("Forced crash to send report to Hockey");
        } else if (v.getId() == R.id.test_toggle_gps_info) {
            showGPSInfo = !showGPSInfo;
            // Turning the readout back on clears earlier lines, so the log restarts with "show GPS
            // true". Turning it off keeps them below a "show GPS false" line.
            if (showGPSInfo)
                logText = "";
            logText = "show GPS " + showGPSInfo + "\n" + logText;
            log.setText(logText);
        } else if (v.getId() == R.id.test_database) {
            Log.d(LOG_TAG, "--getWaypointBox: " + TabtourApp.getWaypointBox().count());
            Log.d(LOG_TAG, "--getQuestBox: " + TabtourApp.getQuestBox().count());
            Log.d(LOG_TAG, "--getGameLogBox: " + TabtourApp.getGameLogBox().count());
        } else if (v.getId() == R.id.test_show_ws_queue) {
            for (SocketMessage msg : WSClientQueuePreference.getInstance().get(this))
                Log.d(LOG_TAG, "--" + msg);
        } else if (v.getId() == R.id.test_start_blu_scan) {
            // Each new scan session starts with an empty beacon list.
            foundBlulocs.clear();
            IBeaconManager.getInstance(this).startScanLoop(false);
        } else if (v.getId() == R.id.test_stop_blu_scan) {
            IBeaconManager.getInstance(this).stopScanning();
        }
    }

    /** Callbacks from the iBeacon manager */
    @Override
    public void scannerNotAvailable() {
        Log.e(LOG_TAG, "---scannerNotAvailable");
    }

    @Override
    public void initializationFailed(BleError error) {
        // A disabled adapter opens the system enable-Bluetooth prompt, whose answer arrives in
        // onActivityResult. Any other error only shows an alert.
        if (BleError.BLUETOOTH_NOT_ENABLED == error) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            Util.showAlertOkay(this, getString(R.string.error_code_error), "Not Supported", null, false);
        }
    }

    @Override
    public void scanIntervalStopped() {
        super.scanIntervalStopped();

        SparseArray<BlBluloc> lastKnownBluLocs = IBeaconManager.getInstance(this).getBluLocs();

        // The manager's known beacons are walked by index, and only non-null entries with a
        // positive last distance are listed.
        for (int i = 0; i < lastKnownBluLocs.size(); i++) {
            BlBluloc bluloc = lastKnownBluLocs.valueAt(i);

            if (bluloc != null && bluloc.getLastKnownDistance() > 0.0) {
                addFoundBlueloc(bluloc);
            }
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result restarts the scan loop, because the request code isn't checked here.
        if (resultCode == Activity.RESULT_OK) {
            IBeaconManager.getInstance(this).startScanLoop(false);
        }
    }

    private int count;
    private Location lastLocation;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        if (showGPSInfo) {
            Location eventLocation = EventPreference.getInstance().getEventLocation(this);
            float distance = getCurrentLocation().distanceTo(eventLocation);

            // Resets the update counter and stores the connect-time position as the base for the
            // first moved value.
            count = 0;
            logText = "GPS connected: " + distance + " acc=" + getCurrentLocation().getAccuracy()
                + "\n" + logText;
            log.setText(logText);

            lastLocation = getCurrentLocation();
        }
    }

    @Override
    public void onUpdateDistance(Location currentLocation) {
        super.onUpdateDistance(currentLocation);

        if (showGPSInfo) {
            Location eventLocation = EventPreference.getInstance().getEventLocation(this);
            float distance = currentLocation.distanceTo(eventLocation);
            // The distance is measured from the previous update, or from the location at connect
            // time for the first update, and is 0 when neither is known.
            float diff = lastLocation != null ? currentLocation.distanceTo(lastLocation) : 0;

            count++;
            logText = "GPS" + count + " " + distance + " acc="
                + currentLocation.getAccuracy() + " moved=" + diff + "\n" + logText;
            log.setText(logText);

            // Kept so the next update's moved value is the step between consecutive fixes.
            lastLocation = currentLocation;
        }
    }

    private void addFoundBlueloc(BlBluloc blu) {
        StringBuilder sb = new StringBuilder();

        if (blu.getLastKnownDistance() <= 0) {
            sb.append("[id: ");
            sb.append(blu.getId());
            sb.append(", not Found]\n");
        } else {
            sb.append("[id: ");
            sb.append(blu.getId());
            sb.append(", dst: ");
            sb.append(blu.getLastKnownDistance());
            sb.append("]\n");
        }

        foundBlulocs.add(sb.toString());

        StringBuilder allLogs = new StringBuilder();

        // Rebuilds the whole text newest-first: after A and then B were added, the view shows B
        // above A.
        for (int i = foundBlulocs.size() - 1; i >= 0; i--) {
            allLogs.append(foundBlulocs.get(i));
        }

        if (log != null) {
            log.setText(allLogs.toString());
        }
    }

    @Override
    protected String getActivityTitle() {
        return "TEST";
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        // Hides the branding footer on this screen.
        return View.GONE;
    }
}
