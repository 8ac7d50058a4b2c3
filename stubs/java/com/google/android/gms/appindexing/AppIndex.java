// Stand-in for Google Play services' app indexing: with no Play services on the device, an
// action is only logged while the client is connected.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            log("start", client, action);
        }

        public void end(GoogleApiClient client, Action action) {
            log("end", client, action);
        }

        private void log(String what, GoogleApiClient client, Action action) {
            if (client.isConnected()) {
                Log.d("AppIndex", what + " " + action.type + " " + action.object.name + " " + action.object.url);
            }
        }
    }
}
