/*
 * A bound Android service that owns a DorvarioLocationClient, acts as its listener, and runs an
 * event countdown timer. onCreate wires up and initialises the client. A bound activity gets the
 * service through MyBinder and then calls onBindCallFromActivity, which starts or stops updates
 * according to the GPS preference and syncs the timer. Accepted fixes go to the optional
 * DorvarioServiceListener and, when the current event needs it, to WebSocketMaster together with
 * the battery level. The service stops itself once no activity is current.
 */
package com.caltelin.tabgame.gps;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dorvario.esptotcore.timer.AbstractDorvarioTimer;
import com.google.android.gms.maps.model.LatLng;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.timer.EventTimer;
import com.caltelin.tabgame.websockets.WebSocketMaster;

public class DorvarioService extends Service implements DorvarioLocationClient.OnDorvarioLocationClientListener {

	private static final String LOG_TAG = DorvarioService.class.getName();

	private DorvarioLocationClient dorvarioLocationClient;

	private DorvarioServiceListener dorvarioServiceListener;

	private AbstractDorvarioTimer eventTimer;
	private long eventEndTime;

	public class MyBinder extends Binder {
		public DorvarioService getService() {
			return DorvarioService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate");
		dorvarioLocationClient = new DorvarioLocationClient();
		// The listener must be set before init(), because init() already calls
		// onCurrentLocationIsNull when no position is known.
		dorvarioLocationClient.setDorvarioLocationClientListener(this);
		dorvarioLocationClient.init();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		if (dorvarioLocationClient != null) {
			dorvarioLocationClient.stopLocationUpdates();
		}
		stopEventTimer();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind");

		// Each bind gets a new binder, but all of them return this same service instance.
		return new MyBinder();
	}

	/**
	 * Startet oder stoppt die Standortaktualisierung je nach GPS-Einstellung und prüft den Event-Timer.
	 */
	public void onBindCallFromActivity() {
		if (EventPreference.getInstance().isGPSDisabled()) {
			dorvarioLocationClient.stopLocationUpdates();
		} else if (!dorvarioLocationClient.isRunning()) {
			dorvarioLocationClient.startLocationUpdates();
		}

		checkEventTimer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Log.d(LOG_TAG, "onStartCommand");

		// START_STICKY lets the system recreate the service after it is killed; with no current
		// activity, it stops itself immediately instead.
		if (ActivityUtil.getCurrentActivity() == null) {
			stopSelf();
		}
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public boolean onLocationCall() {
		// Vetoes the batch and shuts the service down once no activity is current, so location
		// updates do not outlive the UI.
		if (ActivityUtil.getCurrentActivity() == null) {
			dorvarioLocationClient.stopLocationUpdates();
			stopSelf();
			return false;
		}
		return true;
	}

	@Override
	public Location onCurrentLocationIsNull() {
		Location lastLocation = null;
		// A stored last location is offered only while an event response exists; otherwise the
		// client keeps a null position.
		if (EventPreference.getInstance().getEventResponse() != null) {
			lastLocation = EventPreference.getInstance().getLastLocation(this);
		}

		return lastLocation;
	}

	@Override
	public void onLocationUpdated(Location currentLocation) {
		Log.d(LOG_TAG, "LocationUpdated: " + currentLocation);
		if (dorvarioServiceListener != null) {
			dorvarioServiceListener.onUpdateDistance(currentLocation);
		}

		sendNewLocation(currentLocation);
	}

	public Location getCurrentLocation() {
		// Falls back to the stored last location until the client has a fix of its own.
		if (dorvarioLocationClient.getCurrentLocation() == null) {
			return EventPreference.getInstance().getLastLocation(this);
		} else {
			return dorvarioLocationClient.getCurrentLocation();
		}
	}

	public LatLng getCurrentLatLng() {
		return DorvarioLocationClient.locationToLatLng(getCurrentLocation());
	}

	private void sendNewLocation(Location currentLocation) {
		if (currentLocation != null && EventPreference.getInstance().recentEventNeedsWebSocket(this)) {
			// Float.MIN_VALUE is the smallest positive float, not a negative marker; it is the
			// value sent if reading the battery throws.
			float batteryPct = Float.MIN_VALUE;
			try {
				//Hole Ladezustand des Geräts
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// A null receiver reads the sticky battery broadcast without registering anything.
				// Example: level 80 and scale 100 give 0.8; if the intent is missing, the defaults
				// give 0 / 1 = 0.0.
				Intent batteryStatus = registerReceiver(null, ifilter);

				int level = 0;
				int scale = 1;
				if (batteryStatus != null) {
					level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
				}
				batteryPct = level / (float)scale;
			} catch (Exception ex) {
				Log.e(LOG_TAG, "", ex);
			}

			// Fixes whose accuracy exceeds the send limit still reach the listener above; they are
			// only not transmitted.
			if (currentLocation.getAccuracy() <= Constants.POSITION_SEND_MIN_ACCURACY
					&& !EventPreference.getInstance().isGPSDisabled()) {
				WebSocketMaster.getInstance().sendPositionMessage(currentLocation, batteryPct);
				Log.d(LOG_TAG, getClass().getSimpleName() + " sendPosition: " + currentLocation);
			}
		}
	}

	public void setDorvarioServiceListener(DorvarioServiceListener dorvarioServiceListener) {
		this.dorvarioServiceListener = dorvarioServiceListener;
	}

	public void resetToEventLocation() {
		EventPreference.getInstance().clearLastPosition(this);
		// Sets the reference position without notifying any listener, so the next accepted fix is
		// measured from the event location.
		dorvarioLocationClient.setCurrentLocation(EventPreference.getInstance().getEventLocation(this));

		stopEventTimer();
	}

	private void setUpTimer() {
		// Builds a timer but does not start it; checkEventTimer decides when to start it.
		eventTimer = new EventTimer() {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.d(LOG_TAG, "---onTick: " + millisUntilFinished);
			}

			@Override
			public void onFinish() {
				// Clears the field before notifying, so a later checkEventTimer builds a fresh
				// timer instead of reusing the finished one.
				stopEventTimer();
				if (dorvarioServiceListener != null) {
					dorvarioServiceListener.onEventTimerFinish();
				}
			}
		};
	}

	/**
	 * Startet Timer wenn kein Timer läuft. Stoppt den Timer wenn dieser schon läuft und sich das Event geändert hat.
	 * Wenn alles passt wird Timer weiterlaufen gelassen.
	 */
	public void checkEventTimer() {
		// Three cases come from the stored event times: if the start is still ahead, there is no
		// timer; while the event runs, one running timer is kept for the current end time; once
		// the event is over, there is no timer. Example: a running timer built for end time T is
		// replaced and restarted when the event's end time becomes T2.
		long endTimeInMillis = EventPreference.getInstance().getEventEndTime(this);
		long timeTillStart = EventPreference.getInstance().getTimeTillEventStart(this);
		long timeTillEnd = EventPreference.getInstance().getTimeTillEventEnd(this);

		if (timeTillStart > 0) {
			// Da Timer noch nicht gestartet werden kann.
			stopEventTimer();
		} else if (timeTillEnd > 0) {
			if (eventTimer == null) {
				setUpTimer();
				// Records the end time this timer was built for; later calls compare against it to
				// detect a changed event.
				eventEndTime = endTimeInMillis;
			}

			if (eventTimer.isTimerRunning() && eventEndTime != endTimeInMillis) {
				// Da Event neu gesetzt wurde, muss Timer neu gesetzt werden
				stopEventTimer();
				eventEndTime = endTimeInMillis;
				setUpTimer();
			}

			if (!eventTimer.isTimerRunning()) {
				eventTimer.start();
			}
		} else {
			// Da Event schon beendet
			stopEventTimer();
		}
	}

	/**
	 * Stoppt den Timer.
	 */
	public void stopEventTimer() {
		if (eventTimer != null) {
			// Nulling the field is what makes checkEventTimer treat the timer as absent and build
			// a new one.
			eventTimer.cancel();
			eventTimer = null;
		}
	}

	/**
	 * onUpdateDistance receives each accepted fix, and onEventTimerFinish fires after the timer
	 * has already been cleared.
	 */
	public interface DorvarioServiceListener {
		void onUpdateDistance(Location currentLocation);

		void onEventTimerFinish();
	}
}
