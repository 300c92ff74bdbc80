// Stand-in for Google Maps' GoogleMap (the Play services app is not here): keeps the markers, ground overlays,
// camera, map type and camera-idle listener the app gives it; camera changes apply at once; nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL, nextMarkerId;
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(Context context) { this.context = context.getApplicationContext(); }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in marker options");
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        if (options.getImage() == null) throw new IllegalArgumentException("Options doesn't specify an image");
        if (options.getBounds() == null && options.getLocation() == null) throw new IllegalArgumentException("Options doesn't specify a position");
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes all markers and overlays. */
    public void clear() {
        markers.clear();
        groundOverlays.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public float getMaxZoomLevel() { return MAX_ZOOM; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.change.apply(camera);
        camera = new CameraPosition(p.target != null ? p.target : camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)),
                Math.max(0f, Math.min(90f, p.tilt)), ((p.bearing % 360f) + 360f) % 360f);
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** The camera is at its goal when this returns, so the callback hears onFinish. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    /** Camera changes apply at once, so no animation is ever running. */
    public void stopAnimation() {}

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    /** False when the style is not a JSON array of style rules; null resets the style. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.getJson());
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public boolean setIndoorEnabled(boolean enabled) { return true; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** With the my-location layer on, the device's last known location from the platform; otherwise null. */
    public Location getMyLocation() {
        return myLocationEnabled ? LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult() : null;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {}

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }
}
