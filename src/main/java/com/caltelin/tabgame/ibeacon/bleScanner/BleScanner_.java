/*
 * Runs Bluetooth LE scans in fixed-length bursts and relays every scan event to a single callback.
 * initBlueToothScanner must succeed before startScan, because it checks for LE support and an
 * enabled adapter and stores that adapter. Each startScan posts a delayed stop on the Handler and
 * then starts the adapter scan; the delayed stop ends the burst and reports a timeout. stopScan
 * cancels the pending stop and reports a non-timeout stop. The burst length is a static value
 * shared by all instances.
 */
package com.caltelin.tabgame.ibeacon.bleScanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanner_ implements IBluetoothLeScanningCallback {

    private final static String LOG_TAG = BleScanner_.class.getSimpleName();
    private final static long MIN_SCAN_PERIOD = 2000;
    /**
     * Static, so a change through setScanPeriod applies to every scanner; each burst reads it when
     * its stop is posted.
     */
    private static long SCAN_PERIOD = 2000;
    private Context context;

    private IBluetoothLeScanningCallback scannerCallback;
    /**
     * Volatile because the delayed stop and the scan results can run on threads other than the
     * caller's; it is true only between the start of a burst and its stop.
     */
    private volatile boolean mScanning = false;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                    foundDevice(device, rssi, scanRecord);
                }
            };


    public BleScanner_(Context applicationContext) {
        // A Handler made with no arguments binds to the current thread's Looper, so the
        // constructing thread must have one, and the timed stops run there.
        mHandler = new Handler();
        context = applicationContext;
    }


    public void setScannerCallback(IBluetoothLeScanningCallback listener) {
        scannerCallback = listener;
    }

    public IBluetoothLeScanningCallback getScannerCallback() {
        return scannerCallback;
    }


    // Initializes a Bluetooth adapter. For API level 18 and above, get a
    // reference to
    // BluetoothAdapter through BluetoothManager.
    public boolean initBlueToothScanner() {
        // Both failure paths report the error through the callback and then return false, so the
        // caller hears of a failure twice: once via the callback and once via the result.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            initializationFailed(BleError.NO_BLUETOOTH_LOW_ENERGY_SUPPORT);
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // check if Bluetooth is enabled
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            initializationFailed(BleError.BLUETOOTH_NOT_ENABLED);
            return false;
        }

        return true;
    }



    public void startScan() {
        if (mBluetoothAdapter == null) {
            Log.d(LOG_TAG, "Scanner not initialized correctly");
            return;
        } else if (!mBluetoothAdapter.isEnabled()) {
            initializationFailed(BleError.BLUETOOTH_NOT_ENABLED);
            return;
        }

        // A second start during a burst is ignored, so at most one adapter scan and one pending
        // timed stop exist at a time.
        if (mScanning) {
            Log.d(LOG_TAG, "scanning already in progress");
            return;
        }

        scanLeDevice(true);
    }

    public void stopScan() {
        scanLeDevice(false);
    }

    private void scanLeDevice(final boolean enable) {

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mScanning) {
                        mScanning = false;
                        if (mBluetoothAdapter != null) {
                            try {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            } catch (Exception | Error e) {
                                Log.e(LOG_TAG,"", e);
                            }
                        }

                        scanStopped(true);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            scanStarted();
        } else {
            mScanning = false;
            // Removes every pending message on this Handler, including the timed stop, so a
            // cancelled burst never reports a timeout later.
            mHandler.removeCallbacksAndMessages(null);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            scanStopped(false);

        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    @Override
    public void initializationFailed(BleError error) {
        if (getScannerCallback() != null) {
            getScannerCallback().initializationFailed(error);
        }
    }

    @Override
    public void foundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (getScannerCallback() != null) {
            getScannerCallback().foundDevice(device, rssi, scanRecord);
        }
    }

    @Override
    public void scanStarted() {
        if (getScannerCallback() != null) {
            getScannerCallback().scanStarted();
        }
    }

    @Override
    public void scanStopped(boolean isTimeOut) {
        if (getScannerCallback() != null) {
            getScannerCallback().scanStopped(isTimeOut);
        }
    }

    /**
     * Only periods of at least 2000 ms are accepted: 1500 leaves the period unchanged and returns
     * false, while 5000 is stored and returns true.
     */
    static public boolean setScanPeriod(long scanPeriod) {

        if (scanPeriod >= MIN_SCAN_PERIOD) {
            SCAN_PERIOD = scanPeriod;
            return true;
        }

        return false;
    }

    static public long getScanPeriod() {
        return SCAN_PERIOD;
    }
}
