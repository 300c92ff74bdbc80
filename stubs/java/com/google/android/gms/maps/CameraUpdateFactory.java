// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Each update turns the current camera position into a new one, keeping the fields it does not
 * set.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(p -> new CameraPosition.Builder(p).zoom(zoom).build()); }

    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(p -> new CameraPosition.Builder(p).target(latLng).build()); }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(p -> new CameraPosition.Builder(p).target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) { return new CameraUpdate(p -> cameraPosition); }
}
