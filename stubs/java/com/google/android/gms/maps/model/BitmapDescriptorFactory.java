// Stand-in for Google Maps' BitmapDescriptorFactory: the descriptor keeps its source; nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId); }

    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(image); }

    public static BitmapDescriptor fromFile(String fileName) { return new BitmapDescriptor(fileName); }
}
