// Stand-in for Google Maps' UiSettings: nothing is drawn, so which controls and gestures are on is not kept.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}

    public void setZoomGesturesEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}
}
