/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * receiver, the location and the tag MAC from the intent extras, asks the geocoder created in
 * onCreate for one address, and sends exactly one answer back through the ResultReceiver. The MAC
 * goes into the bundle before geocoding, so the caller can match either answer to its tag.
 */
package client.leash.myleash.com.leash.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the location of a tag into a street address with the Geocoder and answers the given
 * receiver: result code 0 with the address and the tag's MAC address, 1 when none was found.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = FetchAddressIntentService.class.getSimpleName();
    private static final String PACKAGE = "android.leash.myleash.com.leash.location.";
    public static final String RECEIVER = PACKAGE + "RECEIVER";
    public static final String LOCATION_DATA_EXTRA = PACKAGE + "LOCATION_DATA_EXTRA";
    public static final String LOCATION_DATA_EXTRA_MAC = PACKAGE + "LOCATION_DATA_EXTRA_MAC";
    public static final String RESULT_DATA_KEY = PACKAGE + "RESULT_DATA_KEY";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    private Geocoder geocoder;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance; the default locale sets the language of the address
        // lines.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_DATA_EXTRA_MAC, intent.getStringExtra(LOCATION_DATA_EXTRA_MAC));
        List<Address> addresses = null;
        try {
            // Asks for at most one result, and only the first is used below.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            // On either exception addresses stays null, and the check below turns that into
            // FAILURE_RESULT.
            Log.e(TAG, "No address for " + location, e);
        }
        if (addresses == null || addresses.isEmpty()) {
            receiver.send(FAILURE_RESULT, bundle);
            return;
        }
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        // The bound is inclusive because getMaxAddressLineIndex is the last index. Lines "1 Main
        // St" and "Springfield" give "1 Main St, Springfield". An address with no lines gives an
        // empty text, which is still sent as a success.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        bundle.putString(RESULT_DATA_KEY, text.toString());
        receiver.send(SUCCESS_RESULT, bundle);
    }
}
