// Stand-in for Google Play services' MapFragment (play-services-maps needs Google Play services, which no
// machine here has). Its view is a plain empty view; getMapAsync hands the map on once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback callback;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /** Calls back on the main thread once the fragment is attached and its view made. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            this.callback = callback;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = new GoogleMap(view);
        if (callback != null) {
            callback.onMapReady(map);
            callback = null;
        }
    }
}
