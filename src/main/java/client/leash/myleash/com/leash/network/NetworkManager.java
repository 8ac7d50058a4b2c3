/*
 * Every static builder goes through request. It makes a POST of the given JSON to serverUrl plus a
 * path and binds the callback, request tag and MAC into its listeners. The caller then hands the
 * request to addToRequestQueue on the singleton. serverUrl is static but set only by the
 * constructor, so getInstance must have run before any builder is called. Account calls pass a
 * null MAC and tag calls pass the tag's MAC, which comes back unchanged in every answer.
 */
package client.leash.myleash.com.leash.network;

import android.content.Context;
import android.util.Log;

import client.leash.myleash.com.leash.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * One Volley queue for the app and the JSON requests to its server, whose address is the
 * server_url string. A 2xx answer goes to serverSuccessResponse, an error answer with a JSON body
 * to serverFailureResponse, and anything else to networkFailure.
 */
public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();
    private static NetworkManager ourInstance = null;
    private static String serverUrl;
    private RequestQueue requestQueue;

    private NetworkManager(Context context) {
        serverUrl = context.getString(R.string.server_url);
        // Built on the application context, so the queue outlives any activity that first asked
        // for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads asking at once cannot build two queues.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new NetworkManager(context);
        }
        return ourInstance;
    }

    public <T> void addToRequestQueue(Request<T> request, NetworkCallback callback, String tag) {
        request.setTag(tag);
        // Volley sends the request on its own threads and delivers the listeners' calls on the
        // main thread.
        requestQueue.add(request);
    }

    /**
     * The account requests pass a null MAC, since they are not about a tag.
     */
    public static JsonObjectRequest loginRequest(JSONObject json, NetworkCallback callback, String tag) {
        return request("login", json, callback, tag, null);
    }

    public static JsonObjectRequest forgotPasswordRequest(JSONObject json, NetworkCallback callback, String tag) {
        return request("forgotPassword", json, callback, tag, null);
    }

    public static JsonObjectRequest resendActivateRequest(JSONObject json, NetworkCallback callback, String tag) {
        return request("resendActivation", json, callback, tag, null);
    }

    public static JsonObjectRequest updateUserRequest(JSONObject json, NetworkCallback callback, String tag) {
        return request("updateUser", json, callback, tag, null);
    }

    /**
     * The tag requests carry the MAC so each answer can be tied back to its tag.
     */
    public static JsonObjectRequest saveLeashRequest(JSONObject json, NetworkCallback callback, String tag, String macAddress) {
        return request("saveTag", json, callback, tag, macAddress);
    }

    public static JsonObjectRequest saveLeashLocationRequest(JSONObject json, NetworkCallback callback, String tag, String macAddress) {
        return request("savePosition", json, callback, tag, macAddress);
    }

    public static JsonObjectRequest saveBatteryRequest(JSONObject json, NetworkCallback callback, String tag, String macAddress) {
        return request("saveBattery", json, callback, tag, macAddress);
    }

    private static JsonObjectRequest request(String path, JSONObject json, final NetworkCallback callback, final String tag, final String macAddress) {
        // The path is appended directly, so server_url has to end where a path can follow, for
        // example with a slash.
        return new JsonObjectRequest(Request.Method.POST, serverUrl + path, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.serverSuccessResponse(response, tag, macAddress);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only an answer that came back with a body can carry the server's reason.
                        // A timeout or a lost connection has no networkResponse and goes straight
                        // to networkFailure.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                // Example: a 4xx answer whose body is a JSON object reaches
                                // serverFailureResponse. A body that is not JSON is logged and
                                // also ends in networkFailure.
                                String body = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                callback.serverFailureResponse(new JSONObject(body), tag, macAddress);
                                // Returning here keeps a parsed failure from also being reported
                                // as a network failure.
                                return;
                            } catch (JSONException e) {
                                Log.e(TAG, "Unreadable error answer to " + tag, e);
                            }
                        }
                        callback.networkFailure(tag);
                    }
                });
    }
}
