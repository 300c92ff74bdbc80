// Stand-in for Google Maps' GroundOverlayOptions: holds the image, place (a point or bounds) and z-index of a ground overlay.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLng location;
    private float zIndex;
    private LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }

    /**
     * Width and height are checked but not kept, unlike Google Maps, which stores them.
     */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        if (bounds != null) throw new IllegalStateException("Position has already been set using positionFromBounds");
        if (width < 0 || height < 0) throw new IllegalArgumentException("Width and Height must be non-negative");
        this.location = location;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        if (location != null) throw new IllegalStateException("Position has already been set using position: " + location);
        this.bounds = bounds;
        return this;
    }

    /**
     * Transparency here, and the bearing below, are dropped by this stub; Google Maps keeps both.
     */
    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) { return this; }

    public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public BitmapDescriptor getImage() { return image; }

    public LatLng getLocation() { return location; }

    public LatLngBounds getBounds() { return bounds; }

    public float getZIndex() { return zIndex; }
}
