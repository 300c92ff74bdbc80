// Stand-in for Google Maps' BitmapDescriptor: names the image of a marker or ground overlay (a resource id, a Bitmap or a file name).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) { this.source = source; }

    @Override
    public String toString() { return "BitmapDescriptor{" + source + "}"; }
}
