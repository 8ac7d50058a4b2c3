// Stand-in for Google Play services' map: no tiles are drawn and the camera does not move; the
// last marker's title and snippet are shown as text, and clear removes it.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final TextView view;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        view.setText(options.getTitle() + "\n" + options.getSnippet());
        return new Marker();
    }

    public void clear() {
        view.setText("");
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }
}
