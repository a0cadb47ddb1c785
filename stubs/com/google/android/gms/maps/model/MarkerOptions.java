// Stand-in for Google Play services' MarkerOptions (see com.google.android.gms.maps.MapFragment).
package com.google.android.gms.maps.model;

/**
 * Has no getPosition or getTitle, unlike the library's class.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
