// Stand-in for Google Maps' SupportMapFragment (the Play services app is not here): its view is an empty
// frame; it makes one GoogleMap with its view and hands it to each getMapAsync callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        handOnMap();
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) handOnMap();
    }

    private void handOnMap() {
        final GoogleMap readyMap = map;
        for (final OnMapReadyCallback callback : pending) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
        }
        pending.clear();
    }
}
