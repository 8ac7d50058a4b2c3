// Stand-in for Google Play services' marker description.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;
    private String snippet;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /**
     * Ignores the position, unlike the Maps library, which stores it for the marker.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
