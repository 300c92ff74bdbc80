// Stand-in for Google Maps' GroundOverlay: an overlay on a GoogleMap, holding its options' values; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private final Collection<?> onMap;

    /** Made by GoogleMap.addGroundOverlay; onMap is the map's collection that holds it. */
    public GroundOverlay(GroundOverlayOptions options, Collection<?> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() { onMap.remove(this); }

    public LatLngBounds getBounds() { return options.getBounds(); }

    public float getZIndex() { return options.getZIndex(); }
}
