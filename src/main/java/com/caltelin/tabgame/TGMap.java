/*
 * Runs the game's map screen: a Google map with waypoint markers, event markers and live team
 * markers, plus follow mode, a compass-driven tilted 3D view, a satellite toggle and indoor floor
 * controls. onCreate reads the views and the stored event settings. onResume requests the map
 * asynchronously and starts a one-second loop that calls onUpdateDistance. onMapReady configures
 * the map and requests the waypoint and event lists; their callbacks place markers, and waypoint
 * markers are built by a background task and added on the UI thread. Websocket messages add or
 * move team markers, kept per team id in TeamsLayer. onPause stops the loop, saves the zoom in a
 * static field and clears listeners, markers and the icon task, so each resume rebuilds the map
 * from scratch.
 */
package com.caltelin.tabgame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dorvario.espotowebsocket.model.WebSocketTeam;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.gps.DorvarioLocationClient;
import com.caltelin.tabgame.model.TeamPosition;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.MapEventList;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.model.lists.interfaces.IEventsResponseCallback;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.BitmapUtil;
import com.caltelin.tabgame.system.DrawableStorage;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.ChooseEventController;
import com.caltelin.tabgame.websockets.ChatSlave;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGMap extends BaseMapActivity implements
		View.OnClickListener, IWaypointResponseCallback, IEventsResponseCallback,
		GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, SensorEventListener, OnMapReadyCallback {

	private final static String LOG_TAG = TGMap.class.getName();
	/**
	 * Intent extra holding a waypoint id as a decimal string. When it is present and parses, the
	 * map centres on that waypoint and draws only its marker.
	 */
	public static final String PARAM_IN_WAYPOINT_ID = "waypoint_id";

	/**
	 * Static, so the zoom outlives this activity instance and is restored by the next onMapReady.
	 * A value below 1, including the initial 0, makes refreshMapPosition replace it with the map's
	 * maximum zoom minus 4.
	 */
	public static float currentZoomLevel;

	/**
	 * Null means every waypoint is drawn; otherwise only the waypoint with this id is drawn and
	 * used for centring.
	 */
	private Integer showOnlyWaypointId = null;

	private SupportMapFragment mapFragment = null;
	private GoogleMap googleMap = null;
	/**
	 * Team markers keyed by team id, filled by the websocket handlers and emptied by
	 * clearTeamIcons.
	 */
	private TeamsLayer teams = new TeamsLayer();
	private Handler handler;
	private Location mLocation;

	/**
	 * Maps a Google marker id to the event it shows, so onMarkerClick can find the event behind a
	 * tapped marker.
	 */
	private Map<String, EventResponse> eventMarkerMap = new HashMap<String, EventResponse>();
	/**
	 * Both flags come from the stored event in init and stay false when no event is stored.
	 */
	private boolean gpsDisabled = false;
	private boolean mapDisabled = false;

	private ToggleButton btn_map_center;
	private View btn_map_refresh;
	private ToggleButton btn_map_satellite;
	private ToggleButton btn_map_compass;

	private Button btn_map_floor_up;
	private Button btn_map_floor_down;
	private EditText edt_map_floor;

	private SensorManager mSensorManager = null;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	private boolean hasAccelerometerSensor = false;
	private boolean hasMagnetometerSensor = false;

	/**
	 * Buffers reused on every sensor reading: the raw and remapped rotation matrices, and the
	 * low-pass filtered accelerometer and magnetometer vectors.
	 */
	private float inRotation[] = new float [9];
	private float outRotation[] = new float [9];
	private float[] mGravity = new float[3];
	private float[] mGeomagnetic = new float[3];
	private static final float alpha = 0.5f;
	/**
	 * Compass heading in degrees, normalised to the range 0 up to but not including 360.
	 */
	private float mCurrentDegree = 0f;
	private boolean compassMode = false;
	/**
	 * True while a follow-mode camera animation runs; during that time the second compass phase
	 * skips its tilt animation so the two do not interrupt each other.
	 */
	private boolean sensorIsPaused = false;
	private boolean followMode = false;
	/**
	 * System.nanoTime() taken when compass mode is enabled; tilt animations start only 0.75 s
	 * after this.
	 */
	private long compassStartTime;
	/**
	 * False until the first tilt animation finishes or is cancelled; it selects between the two
	 * branches in onSensorChanged.
	 */
	private boolean animateTo3DMode = false;
	/**
	 * Prevents a new compass animation from starting before the previous one's callback has run.
	 */
	private boolean isInAnimationMode = false;
	/**
	 * The first follow-mode camera move also applies the stored zoom; later moves change only the
	 * position.
	 */
	private boolean isFirstReceivedPosition = true;

	/**
	 * Start coordinates of the stored event, used as the map centre when GPS is disabled.
	 */
	private double eventLat;
	private double eventLon;

	private LoadWaypointIcons loadWaypointIcons = null;
	private String logText = "";
	private int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tgmap);
		followMode = false;
		btn_map_center = (ToggleButton) findViewById(R.id.btn_map_center);
		btn_map_refresh = findViewById(R.id.btn_map_refresh);
		btn_map_satellite = (ToggleButton) findViewById(R.id.btn_map_satellite);
		btn_map_compass = (ToggleButton) findViewById(R.id.btn_map_compass);
		btn_map_floor_up = (Button) findViewById(R.id.btn_map_floor_up);
		btn_map_floor_down = (Button) findViewById(R.id.btn_map_floor_down);
		edt_map_floor = (EditText) findViewById(R.id.edt_map_floor);

		// init reads the intent extra and the event flags before anything else, because onResume
		// and onMapReady depend on them.
		init();
		initMapAndSensor();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getMapAsync runs on every resume, so onMapReady configures the map again after onPause
		// has cleared it.
		if (mapFragment != null){
			mapFragment.getMapAsync(this);
		}

		setListeners();

		// The loop is started here and stopped in onPause, so it runs only while the activity is
		// in the foreground.
		startPositionReadingLoop();

		// When the event disables the map, the map-view button is hidden.
		if (mapDisabled){
			findViewById(R.id.btn_map_map_view).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_map_map_view).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The loop is stopped first, so no onUpdateDistance tick runs against a map whose
		// listeners and markers are being torn down.
		stopPositionReadingLoop();

		if (googleMap != null){
			// The zoom is saved before teardown so the next onMapReady can restore it.
			storeZoomLevel(googleMap.getCameraPosition().zoom);
		}

		clearListeners();
		clearMapListeners();
		disableCompassMode();

		disableFollowMode();
		resetCamera3D();

		// Removes every marker and overlay; the next onMapReady redraws them from the lists.
		clearAllMarkers();
		clearAsyncTasks();
	}

	@Override
	protected void onDestroy() {
		mSensorManager = null;
		if (googleMap != null) {
			googleMap.clear();
			googleMap = null;
		}

		super.onDestroy();
	}


	@Override
	public void onClick(View view) {
		// Button clicks are ignored until onMapReady has supplied the map.
		if (googleMap == null){
			return;
		}

		Util.singleButtonVibration(view.getContext());

		if (view.getId() == R.id.btn_map_center) {
			// Without GPS there is no position to follow, so the centre button re-centres on the
			// single waypoint or the event start and selects that waypoint's floor.
			if (gpsDisabled) {
				refreshMapPosition();
      			selectFloorByWaypoint(showOnlyWaypointId);
			}
			else toggleFollowMode();
		}
		else if (view.getId() == R.id.btn_map_refresh) {
			Log.v(LOG_TAG, "refresh button clicked");
			reloadQuestList();
		}
		else if (view.getId() == R.id.btn_map_satellite) {
			toggleMapSat();
		}
		else if (view.getId() == R.id.btn_map_compass) {
			Log.v(LOG_TAG, "compass button clicked");
			// toggle3D returns the new compass state. It returns false when there is no
			// magnetometer, so compass mode then stays off.
			compassMode = toggle3D(compassMode);
		}
		else if (view.getId() == R.id.btn_map_floor_up) {
			Log.v(LOG_TAG, "Indoor floor up button clicked");
			increaseSelectedFloor();
		}
		else if (view.getId() == R.id.btn_map_floor_down) {
			Log.v(LOG_TAG, "Indoor floor down button clicked");
			decreaseSelectedFloor();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap == null){
			return;
		}

		this.googleMap = googleMap;

		// The style is a JSON string from the event preferences; setMapStyle returns false when
		// the map cannot apply it, and the default style is kept.
		String mapStyle = EventPreference.getInstance().getMapStyle(this);
		if (mapStyle != null && !mapStyle.isEmpty()){
			boolean success = googleMap.setMapStyle(new MapStyleOptions(mapStyle));

			if (!success) {
				Log.e(LOG_TAG, "Could not set map style!");
			}
		}

		googleMap.setMyLocationEnabled(true);

		// The map's own indoor floors are turned off; floors are handled by this screen's ground
		// overlays and floor buttons.
		googleMap.setIndoorEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		// Restores the zoom saved by onCameraIdle or onPause, which is 0 on the first run until
		// refreshMapPosition replaces it.
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(getZoomLevel()));

		setMapListeners();

		// The satellite button's background is synced to the map type the map currently has.
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE){
			btn_map_satellite.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_sat));
		} else {
			btn_map_satellite.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_map));
		}

		if (followMode){
			googleMap.setMyLocationEnabled(true);
		}

		// With the map disabled, tiles are turned off and a black pixel is stretched over 40,000
		// km by 19,000 km around 0,0, hiding the base map so only markers and overlays show.
		if (mapDisabled){
			googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

			GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
			groundOverlayOptions.position(new LatLng(0,0), 40000000, 19000000);
			groundOverlayOptions.image(BitmapDescriptorFactory.fromResource(R.drawable.black_pixel));

			googleMap.addGroundOverlay(groundOverlayOptions);
		}

		// If compass mode was on before a pause, its sensors and gesture locks are set up again.
		if (compassMode){
			enableCompassMode();
		}

        drawGroundOverlays(showOnlyWaypointId);

		// Asks for the waypoint list, loading it only if empty, and for the map events near the
		// current location; the results come back in onWaypointListRetrieved and
		// retrievedMapEventsList.
		setWaypointListResponseClb(this);
		TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, this, this);
		MapEventList.retrieveMapEventsList(this, this, this.getCurrentLocation());
		// Passing null updates follow mode and the ground overlays without touching waypoint
		// distances.
		this.onUpdateDistance(null);
		refreshMapPosition();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this){
			// Low-pass filter: each new value is half the old value plus half the reading. For
			// example, old 9.0 and reading 10.0 give 9.5. Because the arrays start at zero, the
			// first readings are halved.
			final float alphaCompass = 0.5f;

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mGravity[0] = alphaCompass * mGravity[0] + (1 - alphaCompass) * event.values[0];
				mGravity[1] = alphaCompass * mGravity[1] + (1 - alphaCompass) * event.values[1];
				mGravity[2] = alphaCompass * mGravity[2] + (1 - alphaCompass) * event.values[2];
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic[0] = alphaCompass * mGeomagnetic[0] + (1 - alphaCompass) * event.values[0];
				mGeomagnetic[1] = alphaCompass * mGeomagnetic[1] + (1 - alphaCompass) * event.values[1];
				mGeomagnetic[2] = alphaCompass * mGeomagnetic[2] + (1 - alphaCompass) * event.values[2];
			}

			// getRotationMatrix returns false when the vectors cannot give an orientation, for
			// example while the gravity vector is still near zero; the heading then keeps its last
			// value.
			if (SensorManager.getRotationMatrix(inRotation, null, mGravity, mGeomagnetic)) {
				float orientation[] = new float[3];

				// The axes are remapped (X stays, Z takes the place of Y) before the azimuth is
				// read from orientation[0].
				SensorManager.remapCoordinateSystem(inRotation,
						SensorManager.AXIS_X, SensorManager.AXIS_Z,
						outRotation);

				SensorManager.getOrientation(outRotation, orientation);

				mCurrentDegree = (float) Math.toDegrees(orientation[0]);
				// The azimuth ranges from -180 to 180; for example, -90 becomes (270 % 360) = 270.
				mCurrentDegree = (mCurrentDegree + 360) % 360;
			}

			// First phase: once 0.75 s has passed since enabling, one tilt animation runs. Both
			// its finish and its cancel callbacks switch to the second phase, so an interrupted
			// animation does not block the compass.
			if(!animateTo3DMode){
				long elapsedtime = (System.nanoTime() - compassStartTime);
				double stime = elapsedtime / 1e9;

				if(stime >= 0.75 && !isInAnimationMode){
					isInAnimationMode = true;

					CancelableCallback callback = new CancelableCallback() {
						@Override
						public void onFinish() {
							animateTo3DMode = true;
							isInAnimationMode = false;
						}

						@Override
						public void onCancel() {
							animateTo3DMode = true;
							isInAnimationMode = false;
						}
					};

					this.animateToCamera3D(mCurrentDegree,
							googleMap.getCameraPosition().zoom,
							googleMap.getCameraPosition().target, callback);
				}
			}
			else{
				// Second phase: a follow-mode animation owns the camera, so this reading does not
				// start a tilt animation.
				if(sensorIsPaused) {
					Log.v(LOG_TAG, "skipped 3D Mode");
					return;}

				long elapsedtime = (System.nanoTime() - compassStartTime);
				double stime = elapsedtime / 1e9;

				// compassStartTime is set only on enable, so after the first 0.75 s this check
				// holds for every reading; isInAnimationMode alone then limits the compass to one
				// animation at a time.
				if(stime >= 0.75 && !isInAnimationMode){
					isInAnimationMode = true;

					CancelableCallback callback = new CancelableCallback() {
						@Override
						public void onFinish() {
							isInAnimationMode = false;
						}

						@Override
						public void onCancel() {
							isInAnimationMode = false;
						}
					};

					this.animateToCamera3D(
							mCurrentDegree,
							googleMap.getCameraPosition().zoom,
							googleMap.getCameraPosition().target, callback);
				}
			}
		}
	}

	@Override
	public void onCameraIdle() {

		// Stores the zoom after each camera movement, including user gestures, so it survives
		// pauses.
		if(googleMap!= null){
			storeZoomLevel(googleMap.getCameraPosition().zoom);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}


	private void init() {
		askForGps(this);
		checkIfMapShowsOneWaypoint();
		EventResponse eventResponse = EventPreference.getInstance().getEventResponse(this);
		// Without a stored event, eventLat and eventLon stay 0 and GPS and the map count as
		// enabled.
		if (eventResponse != null) {
			eventLat = eventResponse.getEvstartlat();
			eventLon = eventResponse.getEvstartlon();
			gpsDisabled = eventResponse.isGPSDisabled();
			mapDisabled = eventResponse.isMapDisabled();
		}
		initGroundOverlays();
	}

	private void initMapAndSensor() {
		if (mapFragment == null) {
			// The fragment is looked up once; later resumes reuse it.
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		}
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		PackageManager packageManager = this.getPackageManager();
		// The sensor flags come from declared device features. The magnetometer flag uses the
		// compass feature, and both toggle3D and enableCompassMode check it.
		hasAccelerometerSensor = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		hasMagnetometerSensor = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}


	private void checkIfMapShowsOneWaypoint() {
		final Intent i = getIntent();
		// An id that is not an integer is logged and ignored, so showOnlyWaypointId stays null and
		// every waypoint is drawn.
		if (i.hasExtra(PARAM_IN_WAYPOINT_ID)) {
			String waypId = i.getStringExtra(PARAM_IN_WAYPOINT_ID);
			if (waypId != null) {
				try {
					showOnlyWaypointId = Integer.valueOf(waypId);
					Log.d(LOG_TAG, "show only waypoint Id: " + showOnlyWaypointId);
				}
				catch (NumberFormatException e) {
					Log.e(LOG_TAG, "invalid waypoint: " + waypId, e);
				}
			}
		}
	}


	private void startPositionReadingLoop() {
		// The Handler is created on the UI thread in onResume, so the runnable runs there. It
		// re-posts itself every 1000 ms until stopPositionReadingLoop removes all callbacks.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TGMap.this.onUpdateDistance(null);
				handler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	private void stopPositionReadingLoop() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}


	private void reloadQuestList() {
		final Context context = this;
		// When offline, the dialog's retry action calls this method again, so it keeps retrying
		// until the device is online or the user dismisses the dialog.
		if (!Util.isOnline(context)) {
			Util.showNotOnlineDialog(context, new MyEvent() {
				@Override
				public void call() {
					reloadQuestList();
				}
			}, null);
		} else {
			// The refresh button asks for the next page instead of reloading the current list.
			TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadNextPage, this, this);
		}
	}


	/**
	 * setListeners is paired with clearListeners in onPause, so buttons react only while resumed.
	 */
	private void setListeners() {
		btn_map_center.setOnClickListener(this);
		btn_map_refresh.setOnClickListener(this);
		btn_map_satellite.setOnClickListener(this);
		btn_map_compass.setOnClickListener(this);
		btn_map_floor_up.setOnClickListener(this);
		btn_map_floor_down.setOnClickListener(this);
	}

	private void clearListeners() {
		btn_map_center.setOnClickListener(null);
		btn_map_refresh.setOnClickListener(null);
		btn_map_satellite.setOnClickListener(null);
		btn_map_compass.setOnClickListener(null);
		btn_map_floor_up.setOnClickListener(null);
		btn_map_floor_down.setOnClickListener(null);
	}


	private void setMapListeners() {
		if (googleMap != null) {
			googleMap.setOnMarkerClickListener(this);
			googleMap.setOnCameraIdleListener(this);
		}
	}

	private void clearMapListeners() {
		if (googleMap != null) {
			// The my-location layer is turned off while paused; onMapReady turns it back on.
			googleMap.setMyLocationEnabled(false);
			googleMap.setOnMarkerClickListener(null);
			googleMap.setOnCameraIdleListener(null);
		}
	}

	/**
	 * Centre priority: first the single waypoint's map coordinates (0,0 if it is not in the list),
	 * then the event start when GPS is disabled, otherwise the current position.
	 */
	private void refreshMapPosition() {
		LatLng pos;

		if (showOnlyWaypointId != null){
			WaypointDB waypoint = TGWaypointList.getInstance().getById(showOnlyWaypointId);

			double map_lat = 0;
			double map_lon = 0;

			if (waypoint != null){
				map_lat = TGWaypointList.getInstance().getById(showOnlyWaypointId).getMap_lat();
				map_lon = TGWaypointList.getInstance().getById(showOnlyWaypointId).getMap_lon();
			}

			pos = new LatLng(map_lat, map_lon);
		} else if (gpsDisabled) {
			double lat = eventLat;
			double lon = eventLon;
			pos = new LatLng(lat, lon);
		} else {
			LatLng currentLatLng = getCurrentLatLng();

			pos = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
		}

		Log.i(LOG_TAG, "set map position to " + pos.latitude + " " + pos.longitude);

		if (googleMap != null){
			final int defaultZoomOutLevel = 4;

			// A zoom below 1 means none has been stored yet; for example, a maximum zoom of 21
			// gives 17. moveCamera jumps to the position without animating.
			if (getZoomLevel() < 1){
				storeZoomLevel(googleMap.getMaxZoomLevel() - defaultZoomOutLevel);
			}
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, getZoomLevel()));
		}
	}

	private void toggleFollowMode(){
		boolean myFollowMode = followMode;

		if(!myFollowMode){
			enableFollowMode();
		}
		else{
			disableFollowMode();
		}
	}

	private void enableFollowMode(){
		// Follow mode needs the my-location layer. Without a map fix only the flag and the button
		// change, and the one-second loop moves the camera once positions arrive.
		if (googleMap == null || !googleMap.isMyLocationEnabled()) return;

		btn_map_center.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_center_02));
		followMode = true;

		CancelableCallback callback = new CancelableCallback() {
			@Override
			public void onFinish() {
				sensorIsPaused = false;
			}

			@Override
			public void onCancel() {
				sensorIsPaused = false;
			}
		};

		if(googleMap.getMyLocation() != null){
			// The compass tilt is suspended until the callback reports that this animation has
			// finished or been cancelled.
			this.sensorIsPaused = true;

			final int defaultZoomInLevel = 3;
			// Follow mode zooms in to the maximum minus 3, for example 21 - 3 = 18, and stores it
			// so later moves keep it.
			storeZoomLevel(googleMap.getMaxZoomLevel() - defaultZoomInLevel);

			// stopAnimation cancels any running animation, whose callback then receives onCancel,
			// before the new one starts.
			googleMap.stopAnimation();
			googleMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(new LatLng(
							googleMap.getMyLocation().getLatitude(),
							googleMap.getMyLocation().getLongitude()), getZoomLevel()), callback);
		}
	}

	private void disableFollowMode(){
		followMode = false;

		if (btn_map_center != null) {
			btn_map_center.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_center));
		}
	}

	private void toggleMapSat() {
		if (googleMap !=null && btn_map_satellite != null) {
			// The toggle button has already changed its checked state when the click arrives:
			// unchecked shows the normal map, checked shows hybrid satellite with labels.
			if (!btn_map_satellite.isChecked()) {
				btn_map_satellite.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_map));
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				btn_map_satellite.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_sat));
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		}
	}

	/**
	 * Returns the compass state after the toggle, which onClick stores in compassMode. Without a
	 * magnetometer it shows an alert and returns false.
	 */
	private boolean toggle3D(boolean myCompassMode) {
		if (!hasMagnetometerSensor) {
			String text = getString(R.string.dialog_no_magnet_sensor_message);
			String title = getString(R.string.dialog_no_magnet_sensor_title);
			Util.showAlertOkay(this, text, title);
			return false;
		}

		if (mSensorManager != null && btn_map_compass != null) {
			if (!myCompassMode) {
				enableCompassMode();
			}
			else {
				// Resetting animateTo3DMode makes the next enable start again with the delayed
				// first tilt phase.
				animateTo3DMode = false;
				disableCompassMode();
			}
			return !myCompassMode;
		}
		return false;
	}

	/**
	 * Stops both sensors, gives back the gestures that compass mode locked, and flattens the
	 * camera to north-up.
	 */
	private void disableCompassMode(){
		mSensorManager.unregisterListener(this, mAccelerometer);
		mSensorManager.unregisterListener(this, mMagnetometer);
		btn_map_compass.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_compass_disabled));

		if(googleMap != null){
			googleMap.getUiSettings().setRotateGesturesEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setZoomGesturesEnabled(true);
			googleMap.getUiSettings().setTiltGesturesEnabled(true);
		}

		resetCamera3D();
	}

	private void enableCompassMode(){
		// Without a magnetometer, compass mode does nothing.
		if (!hasMagnetometerSensor) return;

		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
		btn_map_compass.setBackgroundDrawable(ContextCompat.getDrawable(TGMap.this, R.drawable.map_compass_enabled));

		// Restarts the 0.75 s delay that onSensorChanged waits for before tilting.
		compassStartTime = System.nanoTime();

		// Gestures are locked only when an accelerometer exists and the map is ready, so the user
		// cannot fight the sensor-driven camera.
		if (hasAccelerometerSensor && googleMap != null){
			googleMap.getUiSettings().setRotateGesturesEnabled(false);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setZoomGesturesEnabled(false);
			googleMap.getUiSettings().setTiltGesturesEnabled(false);
		}
	}

	/**
	 * Animates to the given heading with a fixed 65.5° tilt, keeping the target and zoom. Stopping
	 * first sends onCancel to the previous callback, which resets isInAnimationMode.
	 */
	public void animateToCamera3D(float bearing, float newZoom, LatLng target, CancelableCallback callback){
		if(googleMap != null){
			googleMap.stopAnimation();
			double lat = target.latitude;
			double lng = target.longitude;
			float tilt = 65.5f;
			CameraPosition currentPlace = new CameraPosition.Builder().target(
						new LatLng(lat, lng)).bearing(bearing).tilt(tilt).zoom(newZoom).build();

			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), callback);
		}
	}

	/**
	 * Animates back to bearing 0 and tilt 0, keeping the current target and zoom.
	 */
	public void resetCamera3D(){
		if(googleMap != null){
			googleMap.stopAnimation();
			LatLng target = googleMap.getCameraPosition().target;
			double lat = target.latitude;
			double lng = target.longitude;
			float tilt = 0;
			float bearing = 0;
			float newZoom = googleMap.getCameraPosition().zoom;
			CameraPosition currentPlace = new CameraPosition.Builder().target(
					new LatLng(lat, lng)).bearing(bearing).tilt(tilt).zoom(newZoom).build();

			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A long press of the search key is also consumed.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return super.onKeyLongPress(keyCode, event);
		}
	}

	@Override
	public GroundOverlay onDrawGroundOverlay(GroundOverlayOptions groundOverlayOptions) {
		if (groundOverlayOptions == null){
			return null;
		}

		try {
			if (googleMap != null) {
				return googleMap.addGroundOverlay(groundOverlayOptions);
			}
		}
		catch (Exception | Error e) {
			Log.e(LOG_TAG, "", e);
		}

		return null;
	}

	@Override
	public void onChangeFloorSwitchText(String currentFloorSwitchName, Integer currentFloor,
			   boolean indoorAllowed) {
		if (currentFloor != null) {
			// An empty floor name falls back to the floor number; for example, floor 2 with name
			// "" shows "2". A null floor leaves the text unchanged, but the control visibility is
			// still updated.
			if (currentFloorSwitchName.equals("")) {
				currentFloorSwitchName = currentFloor.toString();
			}
			edt_map_floor.setText(currentFloorSwitchName);
		}

		setIndoorControlVisibility(indoorAllowed);
	}

	private void setIndoorControlVisibility(boolean indoorAllowed){
		if (btn_map_floor_up != null && btn_map_floor_down != null && edt_map_floor != null) {
			btn_map_floor_up.setVisibility(indoorAllowed ? View.VISIBLE : View.GONE);
			btn_map_floor_down.setVisibility(indoorAllowed ? View.VISIBLE : View.GONE);
			edt_map_floor.setVisibility(indoorAllowed ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePuzzleOverlays(TGWaypointList waypointList) {
		// Rebuilds only when no waypoint markers are registered; onWaypointListRetrieved empties
		// the map first, so a retrieved list always triggers a rebuild.
		if (waypointMarkerMap != null && waypointMarkerMap.size() <= 0) {
			Log.v(LOG_TAG, "refresh map markers");
			clearPuzzleOverlays();

			// A running icon task is cancelled before a new one starts, so two tasks do not add
			// markers for the same list.
			clearAsyncTasks();
			loadWaypointIcons = new LoadWaypointIcons(waypointList);
			loadWaypointIcons.execute();
		}
	}

	protected float getZoomLevel(){
		return currentZoomLevel;
	}

	protected void storeZoomLevel(float zoom){
		currentZoomLevel = zoom;
	}

	/**
	 * Each retrieved list replaces the waypoint markers and then places markers for all known
	 * teams.
	 */
	@Override
	public void onWaypointListRetrieved(TGWaypointList waypointList) {
		Log.v(LOG_TAG, "onWaypointListRetrieved");
		clearPuzzleOverlays();
		updatePuzzleOverlays(waypointList);
		updateAllTeamPositionOnMap();
	}

	@Override
	public void errorRetrievingWaypointList(ErrorResponse errorResponse) {
		// Errors are only logged; existing markers stay.
		Log.v(LOG_TAG, errorResponse.getAsString());
	}

	@Override
	public void retrievedMapEventsList(MapEventList listMapEvents) {
		// Each event becomes a marker at its start coordinates. The "Event" title prefix is what
		// onMarkerClick uses to recognise event markers, and the snippet reads: comment, newline,
		// start date (start time) - end date (end time).
		Collection<EventResponse> list = listMapEvents.getList();

		if(list != null){
			for (EventResponse eventResponses : list) {

				try{
					MarkerOptions markerOptions = new MarkerOptions();

					markerOptions.position(new LatLng(eventResponses.getEvstartlat(), eventResponses.getEvstartlon()));
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.events));
					markerOptions.title("Event"+ eventResponses.getName());
					markerOptions.snippet(Util.removeHtmlTags(eventResponses.getEvcommentdt())
							+ "\n" +eventResponses.getEvdatum() + "(" + eventResponses.getEvstart() + ") - "
							+ eventResponses.getEvenddatum() + "(" + eventResponses.getEvende()+ ")");

					// Errors are caught per event, so one failing event does not stop the
					// remaining markers from being added.
					Marker marker = googleMap.addMarker(markerOptions);

					if(marker != null){
						eventMarkerMap.put(marker.getId(), eventResponses);
					}
				}catch(OutOfMemoryError | Exception ex){
					Log.e(LOG_TAG, "", ex);
				}
			}
		}
	}

	@Override
	public void noChangesToEvents(MapEventList mapEventList) {
		// Markers are cleared on every pause, so even an unchanged list has to be drawn again.
		retrievedMapEventsList(mapEventList);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		super.onServiceConnected(componentName, iBinder);
		// Once the service is connected, the current location is pushed through the distance
		// update and the camera is re-centred.
		this.onUpdateDistance(this.getCurrentLocation());
		refreshMapPosition();
	}

	@Override
	public void onUpdateDistance(Location location) {
		// The loop passes null, so the base update and the waypoint distance work run only for
		// real location updates.
		if (location != null) {
			super.onUpdateDistance(location);
		}

		if (location != null) {
			// For the main event, a significant move reloads a new waypoint list; otherwise only
			// the stored distances are recalculated.
			if (EventPreference.getInstance().isSelectedEventMainEvent(this)) {
				if (TGWaypointList.getInstance().isDistanceChangeSignificant(location)) {
					TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadNewList, this, this);
				}
				else {
					TGWaypointList.getInstance().updateDistance(this.getCurrentLocation());
				}
			}
			else {
				TGWaypointList.getInstance().updateDistance(this.getCurrentLocation());
			}
		}

		Location compareLocation = location;
		if (compareLocation == null) {
			compareLocation = this.getCurrentLocation();
		}

		updateViewInFollowMode(compareLocation);

		// Ground overlays follow the camera target when the map is ready, so panning shows the
		// overlays of the viewed area; before that they use the device location.
		Location groundOverlayLocation;
		if(googleMap != null){
			groundOverlayLocation = new Location("TGMapLocation");
			groundOverlayLocation.setLatitude(googleMap.getCameraPosition().target.latitude);
			groundOverlayLocation.setLongitude(googleMap.getCameraPosition().target.longitude);
		} else {
			groundOverlayLocation = this.getCurrentLocation();
		}

		updateGroundOverlays(groundOverlayLocation);
	}

	/**
	 * Picks the position to follow: the given or current location if its accuracy is under 100 m,
	 * otherwise the map's own fix when there is one. For example, a 250 m fix loses to the map's
	 * fix. It is called every second, so the camera re-centres each tick.
	 */
	private void updateViewInFollowMode(Location location){
		if(followMode && googleMap != null){

			if(location == null){
				location = this.getCurrentLocation();
			}

			Location setAnimateToLocation;

			if(location == null){
				setAnimateToLocation = googleMap.getMyLocation();
			} else if(location.getAccuracy() < 100){
				setAnimateToLocation = location;
			} else {
				if (googleMap.getMyLocation() == null){
					setAnimateToLocation = location;
				} else {
					setAnimateToLocation = googleMap.getMyLocation();
				}
			}

			LatLng latLng = DorvarioLocationClient.locationToLatLng(setAnimateToLocation);

			CancelableCallback callback = new CancelableCallback(){
				@Override
				public void onFinish() {
					sensorIsPaused = false;
				}

				@Override
				public void onCancel() {
					sensorIsPaused = false;
				}
			};

			// While this animation runs the compass tilt is skipped; both callbacks clear the
			// flag.
			sensorIsPaused = true;

			if(!isFirstReceivedPosition){
				googleMap.stopAnimation();
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), callback);
			} else {
				isFirstReceivedPosition = false;
				googleMap.stopAnimation();
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomLevel()), callback);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker == null){
			return false;
		}

		Util.singleButtonVibration(this);

		EventResponse eventResponse = eventMarkerMap.get(marker.getId());

		if (!TextUtils.isEmpty(marker.getTitle()) && marker.getTitle().startsWith("Event")){
			showEventDialog(eventResponse);
		} else if(eventResponse != null){

			marker.showInfoWindow();
			return true;
		} else if (marker.getTitle().startsWith("Team")) {
			Toast.makeText(this, marker.getTitle(), Toast.LENGTH_SHORT).show();
		} else {
			WaypointDB waypoint = waypointMarkerMap.getWaypointByMarker(marker);
			if (waypoint != null){
				// The list is loaded if empty before the quest starts, so startQuestForWaypoint
				// runs with a list present; load errors are ignored.
				TGWaypointList
						.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, new IWaypointResponseCallback() {
											  @Override
											  public void onWaypointListRetrieved(TGWaypointList list) {
												  startQuestForWaypoint(waypoint);
											  }

											  @Override
											  public void errorRetrievingWaypointList(ErrorResponse errorResponse) {
											  }
										  }, this);
			}
		}

		marker.hideInfoWindow();
		return true;
	}


	/**
	 * Confirming the dialog joins the event directly when logged in, or after a login dialog
	 * otherwise. A null event shows nothing.
	 */
	public void showEventDialog(final EventResponse event) {
		MyEvent myEventYes = new MyEvent() {
			@Override
			public void call() {
				if (SettingsPreference.isLoggedIn()) {
					loginEvent(event);
				}
				else {
					TGMap.this.showLoginDialog(new MyEvent() {
						@Override
						public void call() {
							loginEvent(event);
						}
					});
				}
			}
		};

		if(event != null) {
			Util.showAlertOkay(this, createEventDialogMessage(event, this), event.getName(), myEventYes, true);
		}
	}

	/**
	 * Builds the event text: comment without HTML, a blank line, then start date and time, then
	 * end date and time. It returns "" for a null event.
	 */
	public static String createEventDialogMessage(EventResponse eventResponse, Context context){
		String text = "";

		if (eventResponse != null) {
			text = Util.removeHtmlTags(eventResponse.getEvcommentdt()) + "\n" + "\n"
					+ context.getString(R.string.events_listitem_start)
					+ eventResponse.getEvdatum() + " "
					+ eventResponse.getEvstart() + "\n"
					+ context.getString(R.string.events_listitem_end)
					+ eventResponse.getEvenddatum() + " "
					+ eventResponse.getEvende();
		}

		return text;
	}

	public void loginEvent(final EventResponse eventResponse) {
		// When offline, the dialog's retry action calls this method again.
		if(Util.isOnline(this)) {
			initEventAfterIsOnlineCheck(eventResponse);
		}
		else{
			MyEvent myEvent = new MyEvent(){
				@Override
				public void call() {
					loginEvent(eventResponse);
				}
			};

			Util.showNotOnlineDialog(this, myEvent, null);
		}
	}

	private void initEventAfterIsOnlineCheck(EventResponse eventResponse) {
		if (eventResponse != null) {
			// After the controller has selected the event, the player screen is started with
			// CLEAR_TOP and this map is finished.
			final ChooseEventController eventController = new ChooseEventController(this) {
				@Override
				protected void postExecute() throws UseCaseControllerException {
					super.postExecute();
					Intent intentPlayer = new Intent(TGMap.this.getApplicationContext(), Player.class);
					intentPlayer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					TGMap.this.startActivity(intentPlayer);
					TGMap.this.finish();
				}
			};

			eventController.setEvent(eventResponse);

			try{
				eventController.execute();
			} catch (UseCaseControllerException e){
				// A failure to select the event is shown as an alert without a title.
				Util.showAlertOkayWithoutTitle(this, e.getMessage());
			}
		}
	}

	/*
	 * Handles websocket messages about teams and updates their markers on the map.
     *
     * Example: {"type":"team","message":[{"teamid":187},{"teamid":185},{"teamid":177},
     *                                          {"teamid":186},{"teamid":143}]}
     * Example: {"type":"position","message":[{"teamid":11},{"teamid":152}]}
	 */
	@Override
	public void onTextMessage(final JSONObject data) {
        super.onTextMessage(data);
		// Marker changes are run on the UI thread, because Google Maps objects must only be
		// changed there.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = data.getString("type");

                    if ("position".equalsIgnoreCase(type) || "team".equalsIgnoreCase(type)) {
                        JSONArray arr = data.getJSONArray("message");
                        int arrLen = arr.length();
                        // A malformed element throws out of the loop, so the teams after it in the
                        // same message are not updated.
                        for (int i = 0; i < arrLen; i++) {
                            JSONObject own = (JSONObject)arr.get(i);
                            int teamId = own.getInt("teamid");
                            if ("position".equalsIgnoreCase(type)) {
                                updateTeamPositionOnMap(teamId);
                            } else {
                                updateTeamOnMap(teamId);
                            }
                        }
                    } else if ("online".equalsIgnoreCase(type)) {
                        // An "online" message carries a single object, and its teamid is optional.
                        try {
                            JSONObject own = data.getJSONObject("message");
                            if (own.has("teamid")) {
                                int teamId = own.getInt("teamid");
                                updateTeamPositionOnMap(teamId);
                            }
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "could not read online message", ex);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        });
	}

	protected void updateAllTeamPositionOnMap() {
        // Places or moves a marker for every team known from the websocket mapping.
        if (ChatSlave.teamname_mapping == null) {
            return;
        }

		for (Integer num : ChatSlave.teamname_mapping.keySet()) {
            updateTeamPositionOnMap(num);
		}
	}

	/**
	 * Adds a marker for the given team or moves its existing marker.
	 */
	protected void updateTeamPositionOnMap(int teamId) {
        // An existing marker is moved whether or not the team is online; a new marker is created
        // only for an online team once the map is ready. Custom icons are base64 images scaled by
        // the tablet or phone factor.
        Marker mapTeamMarker = teams.getMarkerOfTeam(teamId);
        TeamPosition teamPos = ChatSlave.teamposition_mapping.get(teamId);
        WebSocketTeam team = ChatSlave.teamname_mapping.get(teamId);
		if (teamPos != null){
			if(mapTeamMarker == null){
				try{
					if(team != null && team.isOnline() && googleMap != null){
						MarkerOptions markerOptions;
						BitmapDescriptor iconS;
                        // show marker as special icon if the team has one
						String icon = team.getIcon();
						if(icon != null && !icon.equals("")){
							float iconScale = Util.isTablet(this) ? Constants.MAP_SCALING_FAC_TABLET : Constants.MAP_SCALING_FAC_PHONE;
							Bitmap bitmap = BitmapUtil.decodeAndScaleBase64(this, icon, iconScale);
							iconS = BitmapDescriptorFactory.fromBitmap(bitmap);
						} else {
							iconS = BitmapDescriptorFactory.fromResource(R.drawable.team);
						}

						String title = "Team " + team.getName();
						markerOptions = new MarkerOptions().
								position(new LatLng(teamPos.getLat(), teamPos.getLng())).
								title(title).icon(iconS).visible(team.getVisible());

						Marker teamMarker = googleMap.addMarker(markerOptions);
                        teams.addMarker(teamId, teamMarker, markerOptions);
					}
				} catch (OutOfMemoryError | Exception e){
					Log.e(LOG_TAG, "", e);
				}
			} else {
                mapTeamMarker.setPosition(new LatLng(teamPos.getLat(), teamPos.getLng()));
			}
		}
	}

	/**
	 * Unlike updateTeamPositionOnMap, this also refreshes the icon, title and visibility of an
	 * existing marker. The custom icon is decoded without scaling, and offline teams keep their
	 * markers unchanged.
	 */
	protected void updateTeamOnMap(int teamId){
		Marker mapTeamMarker = teams.getMarkerOfTeam(teamId);
		TeamPosition teamPos = ChatSlave.teamposition_mapping.get(teamId);
		WebSocketTeam team = ChatSlave.teamname_mapping.get(teamId);

		if ( teamPos != null && team != null){
			try{
				if(team.isOnline() && googleMap != null){

					BitmapDescriptor iconS;
					String icon = team.getIcon();

					if(icon != null && !icon.equals("")){
						byte[] decodedString = Base64.decode(icon, Base64.DEFAULT);
						Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						iconS = BitmapDescriptorFactory.fromBitmap(decodedByte);
					} else {
						iconS = BitmapDescriptorFactory.fromResource(R.drawable.team);
					}

					String title = "Team " + team.getName();

					if(mapTeamMarker == null){
						MarkerOptions markerOptions = new MarkerOptions()
								.position(new LatLng(teamPos.getLat(), teamPos.getLng())).title(title)
								.icon(iconS).visible(team.getVisible());
						Marker marker = googleMap.addMarker(markerOptions);

                        teams.addMarker(teamId, marker, markerOptions);
					} else {
						mapTeamMarker.setPosition(new LatLng(teamPos.getLat(),teamPos.getLng()));
						mapTeamMarker.setVisible(team.getVisible());
						mapTeamMarker.setIcon(iconS);
						mapTeamMarker.setTitle(title);
					}
				}
			}catch(OutOfMemoryError e){
				Log.e(LOG_TAG, "", e);
			}
		}
	}


	/**
	 * Holds team markers by team id, their options by team id, and a flat list. addMarker writes
	 * to all three, and clearTeamIcons empties all three.
	 */
	private class TeamsLayer{
		private ConcurrentHashMap<Integer, Marker> markers = new ConcurrentHashMap<Integer, Marker>();
		private ConcurrentHashMap<Integer, MarkerOptions> markerOptions = new ConcurrentHashMap<Integer, MarkerOptions>();
		private ArrayList<Marker> mOverlays = new ArrayList<Marker>();

		public TeamsLayer(){}

		public void addMarker(Integer teamId, Marker marker, MarkerOptions options){
			mOverlays.add(marker);
			markers.put(teamId, marker);

            markerOptions.put(teamId, options);
		}

		public ConcurrentHashMap<Integer, MarkerOptions> getMarkerOptions() {
			return markerOptions;
		}

		public ConcurrentHashMap<Integer, Marker> getMarkers(){
			return markers;
		}

		public ArrayList<Marker> getMarkerOverlays(){
			return mOverlays;
		}

		public Marker getMarkerOfTeam(Integer teamId){
            return markers.get(teamId);
		}

		public int size(){
			return this.mOverlays.size();
		}
	}

	/**
	 * After the team, event and waypoint records are emptied, googleMap.clear removes every drawn
	 * marker and overlay, including the black cover; onMapReady redraws them.
	 */
	protected void clearAllMarkers() {
		clearTeamIcons();
		clearEvents();
		clearPuzzleOverlays();

		if (this.googleMap != null) {
			googleMap.clear();
		}
	}

	protected void clearTeamIcons(){
		if (teams != null) {
			// Markers are removed from the map through both the list and the id map, and the
			// collections are then emptied, so updateTeamPositionOnMap creates fresh markers
			// afterwards.
			ArrayList<Marker> markerOverlays = teams.getMarkerOverlays();

			if (markerOverlays != null) {
				for (Marker marker : markerOverlays) {
					if (marker != null) marker.remove();
				}

				markerOverlays.clear();
			}

			for (Marker marker : teams.getMarkers().values()){
				marker.remove();
			}

            if (teams.getMarkers() != null) {
                teams.getMarkers().clear();
            }

            if (teams.getMarkerOptions() != null) {
                teams.getMarkerOptions().clear();
            }
		}
	}

	protected void clearPuzzleOverlays(){
		if (waypointMarkerMap != null){
			// Emptying the waypoint marker map is what lets updatePuzzleOverlays' size check pass
			// on the next list.
			waypointMarkerMap.clear();
		}
	}

	protected void clearEvents(){
		if (eventMarkerMap != null){
			eventMarkerMap.clear();
		}
	}

	protected void clearAsyncTasks(){
		if (loadWaypointIcons != null){
			// cancel(true) also interrupts the background work; onProgressUpdate checks
			// isCancelled, so progress published late is dropped.
			loadWaypointIcons.cancel(true);
			loadWaypointIcons = null;
		}
	}


// ---------------------------------------------
// ------------------- Inner ------------------
// ---------------------------------------------

	private class LoadWaypointIcons extends AsyncTask<Void, WaypointMarker, Void> {

		private TGWaypointList waypointList;

		public LoadWaypointIcons(TGWaypointList waypointList){
			this.waypointList = waypointList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			refreshWaypointMarkers();
			return null;
		}

		@Override
		protected void onProgressUpdate(WaypointMarker... markers) {
			// Runs on the UI thread; a marker is shown only if its waypoint's floor is visible,
			// and is registered so clicks and clears can find it.
			if (markers != null && markers.length > 0 && !isCancelled()) {
				WaypointMarker marker = markers[0];
				if (marker != null && googleMap != null) {
					Marker mapMarker = googleMap.addMarker(marker.getMarkerOptions());
					if (mapMarker != null && marker.getWaypoint() != null) {
						mapMarker.setVisible(isFloorVisible(marker.getWaypoint().getIndoorFloorId()));
						marker.setMarker(mapMarker);
						waypointMarkerMap.put(marker);
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void refreshWaypointMarkers(){
			if(waypointList != null){
				// The loop iterates over a copy, so it does not walk the shared list directly.
				ArrayList<WaypointDB> waypoints = new ArrayList<WaypointDB>(waypointList.getWaypointList());

				for (WaypointDB mWaypoint : waypoints) {
					String waypointIdValue = mWaypoint.getWaypointId().toString();

					// With a single waypoint selected, every other id is skipped by comparing the
					// ids as strings.
					if (showOnlyWaypointId != null && !showOnlyWaypointId.toString().equals(waypointIdValue)){
						continue;
					}

					Double map_lat = mWaypoint.getMap_lat();
					Double map_lon = mWaypoint.getMap_lon();
					// The title encodes the waypoint state from its coin, type and 1-based status
					// ordinal; the snippet carries the waypoint id.
					String waypointStateValue = mWaypoint.getCoin() + mWaypoint.getDosenType() + (mWaypoint.getStatus().ordinal() + 1);

					// Waypoints without map coordinates get no marker.
					if (map_lat == null || map_lon == null) {
						continue;
					}

					String key = DrawableStorage.getWaypointImageKey(mWaypoint);
					int drawableId = DrawableStorage.getWaypointDrawableId(key);

					// A drawable id of -1 means there is no image for this key, so the waypoint is
					// skipped; hidden waypoints are skipped as well.
					if (drawableId > -1) {
						try {
							if (!mWaypoint.isHidden()) {

								BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawableId);

								WaypointMarker waypointMarker = new WaypointMarker();
								waypointMarker.setWaypoint(mWaypoint);
								waypointMarker.setMarkerOptions(new MarkerOptions()
										.position(new LatLng(map_lat, map_lon))
										.title(waypointStateValue)
										.snippet(waypointIdValue)
										.icon(bitmapDescriptor));

								// markers are added to the map on the UI thread in onProgressUpdate
								publishProgress(waypointMarker);
							}
						} catch (OutOfMemoryError | Exception e) {
							Log.e(LOG_TAG, "", e);
						}
					}
				}
			}
		}
	}



}
