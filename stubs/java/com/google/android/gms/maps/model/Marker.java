// Stand-in for Google Maps' Marker: a marker on a GoogleMap, holding its options' values; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final String id;
    private final Collection<?> onMap;
    private LatLng position;
    private String title, snippet;
    private boolean visible;

    /** Made by GoogleMap.addMarker; onMap is the map's collection that holds it. */
    public Marker(String id, MarkerOptions options, Collection<?> onMap) {
        this.id = id;
        this.onMap = onMap;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        visible = options.isVisible();
    }

    public String getId() { return id; }

    public void remove() { onMap.remove(this); }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latlng) { position = latlng; }

    public void setIcon(BitmapDescriptor icon) {}

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSnippet() { return snippet; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void showInfoWindow() {}

    public void hideInfoWindow() {}

    @Override
    public String toString() { return "Marker{" + id + ", " + title + " at " + position + "}"; }
}
