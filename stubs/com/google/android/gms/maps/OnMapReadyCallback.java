// Stand-in for Google Play services' OnMapReadyCallback (see MapFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
