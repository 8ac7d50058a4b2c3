// Stand-in for Google Play services' camera move; the stand-in map has no camera to move.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
