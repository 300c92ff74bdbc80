// Stand-in for Google Maps' LatLngBounds: a rectangle from its south-west to its north-east corner (may cross the 180th meridian).
package com.google.android.gms.maps.model;

/**
 * Bounds with the same corners are unequal here because this stub lacks equals and hashCode,
 * unlike Google Maps, which compares the corners.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        double w = southwest.longitude, e = northeast.longitude, lng = point.longitude;
        boolean inLng = w <= e ? w <= lng && lng <= e : w <= lng || lng <= e;
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude && inLng;
    }

    @Override
    public String toString() { return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}"; }
}
