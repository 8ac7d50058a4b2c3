/*
 * A lazily created singleton registers itself with both providers, so every update either one
 * delivers overwrites mLastLocation. getLastLocation then compares that value with each provider's
 * remembered fix and keeps whichever has the newer time. This lets callers get a location before
 * any update has arrived.
 */
package client.leash.myleash.com.leash.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the phone's last known location, updated by the GPS and network providers, so that
 * scanned and connected tags can be stamped with where the phone was.
 */
public class LeashLocationManager implements LocationListener {
    private static final String TAG = LeashLocationManager.class.getSimpleName();
    /**
     * Each provider sends at most one update per minute and per 10 metres of movement.
     */
    private static final long MIN_TIME = 60000;
    private static final float MIN_DISTANCE = 10;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static LeashLocationManager ourInstance = null;
    private LocationManager locationManager;
    public Location mLastLocation;

    private LeashLocationManager(Context context) {
        // The application context keeps this long-lived singleton from holding on to an activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            // Each provider is tried on its own, so a missing permission or an absent provider
            // loses only that one.
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "No location updates from " + provider, e);
            }
        }
    }

    public static LeashLocationManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new LeashLocationManager(context);
        }
        return ourInstance;
    }

    /**
     * The last location of the updates, else the newest one a provider remembers, else null.
     */
    public Location getLastLocation() {
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Example: a held fix at time 1000, a GPS fix at 1500 and a network fix at 1200
                // leave the GPS fix. With nothing held and nothing remembered, the result is null.
                if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime())) {
                    mLastLocation = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "No last location from " + provider, e);
            }
        }
        return mLastLocation;
    }

    /**
     * True as soon as either provider is enabled.
     */
    public boolean isLocationOn() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Taken as is, without the newer-time check that getLastLocation applies.
        mLastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
