// Stand-in for Google Play services' maps callback: Play services are served only for AndroidX apps.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
