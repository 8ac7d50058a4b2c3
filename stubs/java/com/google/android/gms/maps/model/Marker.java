// Stand-in for Google Play services' map marker; the map shows its text already.
package com.google.android.gms.maps.model;

public final class Marker {
    public void showInfoWindow() {
    }
}
