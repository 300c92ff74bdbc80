// Stand-in for Google Maps' Circle: only the members the app calls (the app never adds a circle itself).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<?> onMap;
    private boolean visible = true;

    public Circle(Collection<?> onMap) { this.onMap = onMap; }

    public void remove() { onMap.remove(this); }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
