// Stand-in for Google Play services' map coordinate.
package com.google.android.gms.maps.model;

public final class LatLng {
    public LatLng(double latitude, double longitude) {
    }
}
