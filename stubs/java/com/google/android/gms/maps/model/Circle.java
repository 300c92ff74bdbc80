// Stand-in for Google Maps' Circle: only the members the app calls (the app never adds a circle, so there is nothing to do).
package com.google.android.gms.maps.model;

public final class Circle {
    public void remove() {}

    public void setVisible(boolean visible) {}
}
