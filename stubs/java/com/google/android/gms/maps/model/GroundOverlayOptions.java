// Stand-in for Google Maps' GroundOverlayOptions: holds the image, place (point and size in metres, or bounds) and look of a ground overlay.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLng location;
    private float width, height, transparency, bearing, zIndex;
    private LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }

    public GroundOverlayOptions position(LatLng location, float width, float height) {
        if (bounds != null) throw new IllegalStateException("Position has already been set using positionFromBounds");
        if (width < 0 || height < 0) throw new IllegalArgumentException("Width and Height must be non-negative");
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        if (location != null) throw new IllegalStateException("Position has already been set using position: " + location);
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        this.transparency = transparency;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) { this.bearing = ((bearing % 360) + 360) % 360; return this; }

    public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public BitmapDescriptor getImage() { return image; }

    public LatLng getLocation() { return location; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public LatLngBounds getBounds() { return bounds; }

    public float getTransparency() { return transparency; }

    public float getBearing() { return bearing; }

    public float getZIndex() { return zIndex; }
}
