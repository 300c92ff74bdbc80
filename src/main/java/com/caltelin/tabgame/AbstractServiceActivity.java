/*
 * Ties activities to the location service and the beacon scanner, and runs automatic waypoint
 * check-ins from their callbacks. onResume starts the service if needed, binds to it and registers
 * for beacon events; onPause unbinds, unregisters and stores the current location. Each location
 * update and each ended beacon scan interval calls startAutoCheckIn. For a logged-in user with an
 * active or test-mode event that is not paused, it walks the visible and hidden waypoint lists and
 * starts an AutoCheckInController for each active waypoint whose check-in type and range allow it.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.gps.DorvarioLocationClient;
import com.caltelin.tabgame.gps.DorvarioService;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.ibeacon.IBeaconsListener;
import com.caltelin.tabgame.ibeacon.bleScanner.BleError;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.MapFunctions;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.AutoCheckInController;

import java.util.List;

/**
 * An abstract activity, that controlls the most functions that the services (dorvario & ibeacon) needs.
 * <p>
 * It will bind the dorvarioService and receive all the location infos through the listener.
 * <p>
 * Additionally this activity will check the waypoints on location updates and ended scan intervals,
 * to check if the user is in range for an auto check in.
 *
 * @see DorvarioService
 * @see DorvarioLocationClient
 */
public abstract class AbstractServiceActivity extends BaseActivity implements ServiceConnection, DorvarioService.DorvarioServiceListener, IBeaconsListener {

    private static final String LOG_TAG = AbstractServiceActivity.class.getName();
    private DorvarioService dorvarioService;

    /**
     * Kept per instance, so each activity object starts the beacon scan loop at most once.
     */
    private boolean askedForBluetooth = false;
    /**
     * Static, so the GPS prompt appears at most once per process.
     */
    private static boolean askedForGps = false;
    /**
     * While true, check-in passes are skipped so that only one not-online dialog is open at a
     * time; it is reset on resume in case a dialog never reported back.
     */
    private boolean offlineDialogIsOpen = false;


    @Override
    protected void onResume() {
        super.onResume();

        // reset boolean for checking if a popup is opened for the case something crashed
        offlineDialogIsOpen = false;

        if (!isServiceRunning(this)) {
            // bindService below uses flags 0, which does not create the service, so the service is
            // started here first when it is not running.
            startService(new Intent(this, DorvarioService.class));
        }

        // connect to dorvarioService --> onServiceConnected will be triggered
        bindService(new Intent(this, DorvarioService.class), this, 0);
        // get ibeacons here
        IBeaconManager mgr = IBeaconManager.getInstance(this);
        // listener for detecting beacon
        mgr.registerIBeaconsListener(this);

        startIBeaconLoop();

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (dorvarioService != null) {
            // Clears the listener before unbinding so the service stops calling back into a paused
            // activity.
            dorvarioService.setDorvarioServiceListener(null);
        }

        // disconnect from dorvarioService
        try {
            unbindService(this);
        } catch (Exception e) {
            // unbinding can fail if the service is not registered
            Log.e(LOG_TAG, "", e);
        }

        IBeaconManager.getInstance(this).unregisterIBeaconsLinstener(this);

        // Saved so that getCurrentLocation can fall back to it while no service is bound.
        EventPreference.getInstance().setLastPosition(this, this.getCurrentLocation());
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(LOG_TAG, this.getClass().getSimpleName() + " onServiceConnected");

        // Binders of any other type are ignored, and dorvarioService stays as it was.
        if (iBinder instanceof DorvarioService.MyBinder) {
            DorvarioService.MyBinder binder = (DorvarioService.MyBinder) iBinder;
            dorvarioService = binder.getService();
            dorvarioService.setDorvarioServiceListener(this);
            dorvarioService.onBindCallFromActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(LOG_TAG, this.getClass().getSimpleName() + " onServiceDisconnected");
    }

    @Override
    public void onEventTimerFinish() {
        Util.checkIfFinishTextShouldShow(this);
    }

    @Override
    public void onUpdateDistance(Location currLocation) {
        startAutoCheckIn(currLocation);
    }

    @Override
    public void initializationFailed(BleError error) {

        if (BleError.BLUETOOTH_NOT_ENABLED == error) {
            //alert the user that bluetooth needs to be enabled
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 444);
        } else {
            // Any other scanner error shows a generic not-supported alert instead of the Bluetooth
            // request.
            String errorMsg = this.getString(R.string.error_code_error);
            Util.showAlertOkay(this, errorMsg, "Not Supported", null, false);
        }
    }

    @Override
    public void scanIntervalStopped() {
        // A beacon scan pass carries no location, so waypoints are checked with null.
        startAutoCheckIn(null);
    }

    @Override
    public void scannerNotAvailable() {

    }

    @Override
    public void checkEventTimer() {
        // if timer gets to zero
        if (dorvarioService != null) {
            // Repeats the call made when the service first connects; nothing happens while no
            // service is bound.
            dorvarioService.onBindCallFromActivity();
        }
    }

    protected void startAutoCheckIn(Location currLocation) {
        EventResponse event = EventPreference.getInstance().getEventResponse(this);
        // No waypoint is checked unless the user is logged in and the event exists, is active or
        // in test mode, and is not paused.
        if (event != null && event.isActiveOrInTestMode() && SettingsPreference.isLoggedIn()) {
            if (!event.isPaused()) {
                checkInWaypointsAutomatically(event, currLocation);
            }
        }
    }

    public Location getCurrentLocation() {
        if (dorvarioService != null) {
            // While unbound, falls back to the location stored by EventPreference, such as the one
            // saved in onPause.
            return dorvarioService.getCurrentLocation();
        } else {
            return EventPreference.getInstance().getLastLocation(this);
        }
    }

    protected LatLng getCurrentLatLng() {
        if (dorvarioService != null) {
            return dorvarioService.getCurrentLatLng();
        } else {
            return DorvarioLocationClient.locationToLatLng(getCurrentLocation());
        }
    }

    public void resetToEventLocation() {
        if (dorvarioService != null) {
            dorvarioService.resetToEventLocation();
        }
    }

    protected void startIBeaconLoop() {
        // start the beacon scan loop only once per activity instance
        if (!askedForBluetooth) {
            askedForBluetooth = true;
            IBeaconManager.getInstance(this).startScanLoop(false);
        }
    }

    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for all running services, and a match is made by the
            // service's class name.
            for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DorvarioService.class.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void checkInWaypointsAutomatically(final EventResponse eventResponse, final Location currLocation) {
        // Visible waypoints are checked only when the event enables auto check-in, while hidden
        // ones are checked on every pass.
        if (eventResponse != null && eventResponse.getAutoCheckin()) {
            checkInWaypointAutomatically(eventResponse, TGWaypointList.getInstance().getWaypointList(), currLocation, false);
        }

        checkInWaypointAutomatically(eventResponse, TGWaypointList.getInstance().getHiddenWaypointList(), currLocation, true);
    }

    private void checkInWaypointAutomatically(final EventResponse eventResponse, final List<WaypointDB> wpList, final Location currLocation, final boolean isHidden) {
        if (!offlineDialogIsOpen && eventResponse != null) {
            for (WaypointDB waypoint : wpList) {
                // Checked per waypoint: when the event requires server sync and the device is
                // offline, one dialog opens and the pass stops. Its retry action reruns only this
                // list with the same location, and the other action just closes the dialog.
                if (eventResponse.forceToSyncWithServer() && !Util.isOnline(this)) {
                    offlineDialogIsOpen = true;
                    Util.showNotOnlineDialog(this, new MyEvent() {
                        @Override
                        public void call() {
                            offlineDialogIsOpen = false;
                            checkInWaypointAutomatically(eventResponse, wpList, currLocation, isHidden);
                        }
                    }, new MyEvent() {
                        @Override
                        public void call() {
                            offlineDialogIsOpen = false;
                        }
                    });
                    break;
                }

                // exclude sequentialQuests
                if (waypoint.getQuestId() > 0) {
                    continue;
                }

                // Distance is refreshed for every non-quest waypoint, including inactive ones,
                // before the status filter.
                waypoint.updateDistance(currLocation);

                // Only waypoints with status aktiv can be checked in.
                if (waypoint.getStatus() != WaypointStatus.aktiv) {
                    continue;
                }

                // For example, an active withGPS waypoint in range is checked in unless the event
                // disables GPS. A withoutGPS waypoint is checked in without any range test, but
                // only from the hidden list.
                switch (waypoint.getCheckInType()) {
                    // check if we're near to waypoint, then do checkin
                    case withoutGPS:
                        if (isHidden) { // only check in hidden waypoints for withoutGPS
                            doAutoCheckIn(waypoint, true);
                        }
                        break;
                    case withGPS:
                        if (!eventResponse.isGPSDisabled() && MapFunctions.isInRangeForAutoCheckin(waypoint)) {
                            doAutoCheckIn(waypoint, isHidden);
                        }
                        break;
                    case withIBeacon:
                        if (MapFunctions.isInRangeForAutoCheckin(waypoint)) {
                            doAutoCheckIn(waypoint, isHidden);
                        }
                        break;
                }
            }
        }
    }


    private void doAutoCheckIn(WaypointDB waypoint, boolean isHidden) {
        Log.i(LOG_TAG, "Auto Checkin waypoint: " + waypoint.getWaypointId());
        // Each check-in gets its own controller; the inherited waypoint list callback is passed on
        // when it is set.
        AutoCheckInController autoCheckInController = new AutoCheckInController(this, waypoint.getWaypointId(), isHidden);
        if (waypointListResponseClb != null) {
            autoCheckInController.setWaypointListClb(waypointListResponseClb);
        }
        try {
            // execute runs only if the controller allows the check-in; a
            // UseCaseControllerException from either call is logged and this waypoint is skipped.
            if (autoCheckInController.isCheckinAllowed()) {
                autoCheckInController.execute();
            }
        } catch (UseCaseControllerException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Shows the enable-GPS prompt at most once per process. It appears only when the event does
     * not disable GPS, the device has a GPS receiver and the GPS provider is off.
     */
    protected void askForGps(Activity activityContext) {
        if (EventPreference.getInstance().isGPSDisabled()) {
            return;
        }
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // get dorvarioLocation manager
            if (!askedForGps && locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                askedForGps = true;
                Util.displayPromptForEnablingGPS(activityContext);
            }
        }
    }
}
