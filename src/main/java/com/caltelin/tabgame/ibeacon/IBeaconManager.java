/*
 * Tracks a registered set of beacon records and keeps their signal data current from repeated
 * Bluetooth LE scans. Beacons are registered by id, and the scan loop only starts while at least
 * one is registered. Each scan burst's advertisements are matched to a registered record by UUID,
 * major and minor, and that record's address, RSSI, tx power, battery state and timestamp are
 * updated. When a burst times out, listeners are told and the next burst starts at once, so
 * scanning repeats until stopScanning clears the running flag. Callers read the nearest beacon
 * distance for a waypoint through getDistanceToBluLoc.
 */
package com.caltelin.tabgame.ibeacon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.ibeacon.bleScanner.BleError;
import com.caltelin.tabgame.ibeacon.bleScanner.BleScanner_;
import com.caltelin.tabgame.ibeacon.bleScanner.IBluetoothLeScanningCallback;
import com.caltelin.tabgame.ibeacon.bleScanner.model.Advertisement;
import com.caltelin.tabgame.ibeacon.bleScanner.utils.Utils;
import com.caltelin.tabgame.ibeacon.dataService.model.BlBluloc;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.ActivityUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class IBeaconManager implements IBluetoothLeScanningCallback {

    private static final String LOG_TAG = IBeaconManager.class.getName();

    /**
     * Single shared instance, created lazily by getInstance; it stays null while no context can be
     * found.
     */
    private static IBeaconManager instance = null;

    protected BleScanner_ bleScanner = null;

    /**
     * Gates the scan loop: startScanProcess does nothing while this is false, so clearing it ends
     * the repeat after the current burst.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private ArrayList<IBeaconsListener> iBeaconsListeners = new ArrayList<>();

    private Context context;
    private BluLocs registeredBluLocs = new BluLocs();

    // this is the identifier for manufacturer data
    private final static int MAN_DATA = 255;

    /**
     * Tries the given context, then the current activity, then the app context, and keeps only the
     * application context of the first non-null one. If all three are null, no instance is made
     * and null is returned, so callers must handle null.
     */
    public static IBeaconManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                context = ActivityUtil.getCurrentActivity();
            }
            if (context == null) {
                context = TabtourApp.getAppContext();
            }
            if (context != null) {
                instance = new IBeaconManager(context.getApplicationContext());
            } else {
                Log.e(LOG_TAG, "Could not start iBeacon manager because context is null.");
            }
        }
        return instance;
    }


    private IBeaconManager(final Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * keep track of all advertised bluLocs
     */
    private class BluLocs {
        /**
         * Keyed by beacon id; a second record with the same id is ignored, so the first one
         * registered is kept.
         */
        private final SparseArray<BlBluloc> blulocMap = new SparseArray<>();

        public int size() {
            return blulocMap.size();
        }

        void addBluloc(BlBluloc bluloc) {
            if (bluloc == null) {
                return;
            }
            if (getBlulocById(bluloc.getId()) == null) {
                blulocMap.put(bluloc.getId(), bluloc);
            }
        }

        /**
         * Linear scan over all records; the UUID match ignores case, while major and minor must
         * match exactly.
         */
        private BlBluloc getBlulocByUuidAndMajorAndMinor(String uuid, int major, int minor) {
            if (uuid == null) {
                return null;
            }
            for (int i = 0; i < blulocMap.size(); i++) {

                BlBluloc bluloc = blulocMap.valueAt(i);
                if (bluloc.getUuid().equalsIgnoreCase(uuid)) {
                    if (bluloc.getMajorId() == major && bluloc.getMinorId() == minor) {
                        return bluloc;
                    }
                }
            }
            return null;
        }

        BlBluloc getBlulocById(int blulocId) {
            return blulocMap.get(blulocId);
        }

        SparseArray<BlBluloc> getBlulocs() {
            return blulocMap;
        }

        /**
         * Advertisements from beacons that are not registered, or that do not parse into an
         * Advertisement, are dropped without effect. A match updates the registered record in
         * place, stamping it with elapsedRealtime so its age can be measured against boot time
         * rather than wall-clock time.
         */
        void blulocFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                return;
            }
            final String bleAddress = device.getAddress();

            SparseArray<byte[]> advert = Utils.parseScanRecordAsSparseArray(scanRecord, MAN_DATA);
            final Advertisement ad = com.caltelin.tabgame.ibeacon.bleScanner.model.Advertisement.getAdvertisement(advert);
            if (ad == null) {
                return;
            } else {
                BlBluloc bluloc = getBlulocByUuidAndMajorAndMinor(ad.getProximityUuid(), ad.getMajor(), ad.getMinor());
                if (bluloc == null) {
                    return;
                }
                bluloc.setAddress(bleAddress);
                bluloc.setRssi(rssi);
                bluloc.setTxPower(ad.getTxPower());
                bluloc.setDistanceTimeStamp(SystemClock.elapsedRealtime());
                bluloc.setBatteryState(ad.getBatterystate());
            }
        }

        public void remove(BlBluloc b) {
            if (b == null) {
                return;
            }
            blulocMap.remove(b.getId());
        }

        public void clear() {
            blulocMap.clear();
        }
    }

    @Override
    public void foundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (registeredBluLocs != null) {
            registeredBluLocs.blulocFound(device, rssi, scanRecord);
        }
    }

    @Override
    public void scanStarted() {
        // do nothing when scan starts
    }

    @Override
    public void scanStopped(boolean isTimeOut) {
        // Only timed-out bursts count as finished intervals; a stop requested through stopScan
        // reports false and skips the listener notice.
        if (isTimeOut) {
            for (IBeaconsListener scannerListener : iBeaconsListeners) {
                if (scannerListener != null) {
                    scannerListener.scanIntervalStopped();
                }
            }
        }
        // Restarts the burst to keep the loop going; after stopScanning the running flag is false,
        // so this call returns without scanning.
        startScanProcess();
    }

    @Override
    public void initializationFailed(BleError error) {
        // Reached, among other paths, from initBlueToothScanner inside startScanning, so listeners
        // there get initializationFailed and then scannerNotAvailable.
        stopScanning();
        for (IBeaconsListener scannerListener : iBeaconsListeners) {
            if (scannerListener != null) {
                scannerListener.initializationFailed(error);
            }
        }
    }


    public double getDistanceToBluLoc(WaypointDB waypoint) {
        // API level 18 is where the LE scan API used here first exists, so older platforms report
        // no distance.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return -1;
        }

        if (waypoint == null || waypoint.getCheckInType() != CheckInType.withIBeacon ||
                waypoint.getIbeacons() == null || waypoint.getIbeacons().size() <= 0) {
            return -1;
        }

        // Distances at or above 30 count as out of reach. Example: beacons reading 12.5, -1 and
        // 4.0 give 4.0; if every reading is negative or at least 30, the result is -1.
        final double farIsUnreachable = 30;

        double distance = farIsUnreachable;
        for (Integer blId : waypoint.getIbeacons()) {
            if (blId == null) {
                continue;
            }
            double d = getDistanceToBluLoc(blId);
            if (d < 0) {
                continue;
            }
            if (d < distance) {
                distance = d;
            }
        }
        if (distance >= farIsUnreachable) {
            return -1;
        }
        return distance;
    }

    private double getDistanceToBluLoc(int blulocId) {
        return getDistanceToBluLoc(registeredBluLocs.getBlulocById(blulocId));
    }


    private double getDistanceToBluLoc(String blulocUuid, int blulocMajor, int blulocMinor) {
        return getDistanceToBluLoc(registeredBluLocs.getBlulocByUuidAndMajorAndMinor(blulocUuid, blulocMajor, blulocMinor));
    }

    /**
     * Returns -1 for an unknown beacon, so the caller's negative check skips ids that were never
     * registered.
     */
    private double getDistanceToBluLoc(BlBluloc bluloc) {
        if (bluloc == null) {
            return -1;
        }
        return bluloc.getLastKnownDistance();
    }


    /**
     * start regular scans for bluetooth le devices
     *
     * @param restart restart the current scan (if there is one)
     */
    public void startScanLoop(boolean restart) {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return;
        }

        // Stopping first clears the running flag, so the following check starts a fresh scanner
        // even if one was running.
        if (restart) {
            stopScanning();
        }
        if (!isRunning()) {
            startScanning();
        }
    }

    private void startScanning() {
        // With nothing registered there is nothing to match, so any running loop is stopped
        // instead of started.
        if (!hasIbeacons()) {
            stopScanning();
            return;
        }

        // A new scanner is built on each start; the callback must be set before
        // initBlueToothScanner, because that method reports its failures through the callback.
        bleScanner = new BleScanner_(context);
        bleScanner.setScannerCallback(this);
        if (bleScanner.initBlueToothScanner()) {
            setRunning(true);
            startScanProcess();
        } else {
            for (IBeaconsListener scannerListener : iBeaconsListeners) {
                if (scannerListener != null) {
                    scannerListener.scannerNotAvailable();
                }
            }
        }

    }

    private void startScanProcess() {
        if (!(isRunning()) || bleScanner == null) {
            return;
        }

        bleScanner.startScan();
    }


    public void stopScanning() {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return;
        }
        // Cleared before stopScan, because stopScan reports scanStopped(false) synchronously and
        // that path calls startScanProcess, which must find the flag false. The callback is
        // detached afterwards so later events from this scanner are not relayed.
        setRunning(false);

        if (bleScanner != null) {
            bleScanner.stopScan();
            bleScanner.setScannerCallback(null);
        }
    }

    private boolean hasIbeacons() {
        return registeredBluLocs != null && registeredBluLocs.size() > 0;
    }


    public void registerIBeaconsListener(IBeaconsListener listener) {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (iBeaconsListeners == null) {
            iBeaconsListeners = new ArrayList<>();
        }
        // Removing before adding keeps each listener in the list once and moves a re-registered
        // one to the end.
        iBeaconsListeners.remove(listener);
        iBeaconsListeners.add(listener);
    }

    public void unregisterIBeaconsLinstener(IBeaconsListener listener) {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (listener == null) {
            return;
        }
        if (iBeaconsListeners == null) {
            iBeaconsListeners = new ArrayList<>();
        }
        iBeaconsListeners.remove(listener);
    }

    public void addBluLoc(BlBluloc b) {
        registeredBluLocs.addBluloc(b);
    }

    /**
     * Returns the live internal map, not a copy, so changes made by the caller alter the
     * registered set.
     */
    public SparseArray<BlBluloc> getBluLocs() {
        return registeredBluLocs.getBlulocs();
    }

    public void removeBluLoc(BlBluloc b) {
        registeredBluLocs.remove(b);
    }

    /**
     * Stops the scan loop and drops every registered beacon, so a later startScanLoop stops at
     * once until beacons are added again.
     */
    public void clear() {
        stopScanning();
        registeredBluLocs.clear();
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    private void setRunning(boolean isRunning) {
        this.isRunning.set(isRunning);
    }
}
