/*
 * Shows the screen for an account that is not yet activated, where the user can ask the server to
 * resend the activation email. resendEmail builds a JSON request from the stored auth key and user
 * id and queues it through NetworkManager with this activity as the callback. The three
 * NetworkCallback methods then close the progress dialog and report the outcome. While the
 * activity is started, a broadcast receiver waits for an "activated" alert; when it arrives, the
 * flag is saved to default shared preferences and control returns to LeashList. Back presses are
 * ignored.
 */
package client.leash.myleash.com.leash;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import client.leash.myleash.com.leash.network.NetworkCallback;
import client.leash.myleash.com.leash.network.NetworkManager;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivatedActivity extends AppCompatActivity implements NetworkCallback {

    /**
     * The same tag is passed when the request is built and when it is queued, and it comes back to
     * the callbacks as requestTag.
     */
    private static final String REQUEST_STRING = "activate_query";

    /**
     * A new dialog is created on each resendEmail call, and every callback dismisses the current
     * one, so the callbacks depend on resendEmail having run first.
     */
    private ProgressDialog pDialog;

    private TextView emailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deactivated);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so activation alerts are handled only while the
        // activity is started; the two calls must stay paired, because unregisterReceiver throws
        // for a receiver that is not registered.
        registerReceiver(applicationReceiver, Helper.makeApplicationIntentFilter());

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(applicationReceiver);
    }

    /**
     * Not calling super keeps the user on this screen when Back is pressed.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forgot_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can act as a click handler. If a login detail is missing, the map yields
     * null for that key and the request goes out without a usable value. "authProvider" is always
     * "Normal".
     */
    public void resendEmail(View view) {

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Sending request to server...");
        pDialog.show();

        AppContext appContext = (AppContext) getApplication();
        Map<String, ?> loginDetails = appContext.getLoginDetails();
        String authKey = (String) loginDetails.get("pref_auth_key");
        String authUserId = (String) loginDetails.get("pref_auth_id");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("authProvider", "Normal");
        params.put("authKey", authKey);
        params.put("authUserId",authUserId);



        JsonObjectRequest request = NetworkManager.resendActivateRequest(new JSONObject(params), this, REQUEST_STRING);

        NetworkManager.getInstance(this).addToRequestQueue(request, this, REQUEST_STRING);

    }

    @Override
    public void serverSuccessResponse(JSONObject response, String requestTag, String macAddress) {
        pDialog.dismiss();
        Toast.makeText(this, "An email has been sent to your email address.", Toast.LENGTH_LONG).show();

    }

    @Override
    public void serverFailureResponse(JSONObject response, String requestTag, String macAddress) {

        pDialog.dismiss();

        // A failure body without a "message" field gets the toast without the reason.
        try {
            String message = response.getString("message");
            Toast.makeText(this, "Unable to send the request,  " + message, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to send the request", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void networkFailure(String requestTag) {
        // A network failure shows the application-wide alert instead of a toast.
        pDialog.dismiss();

        AppContext appContext = (AppContext) getApplication();
        appContext.showNetworkFailAlert();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing LeashList forward and drops the activities above
     * it; finish then removes this screen as well.
     */
    private void closeThis(){
        Intent i = new Intent(this, LeashList.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
        this.finish();
    }

    private final BroadcastReceiver applicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the "application_show_alert" action is handled, and only the activated alert
            // type acts on it. The type extra is dereferenced directly, so such a broadcast must
            // carry it.
            if("application_show_alert".equals(action) ) {

                if(intent.getStringExtra("application_alert_type").equalsIgnoreCase("application_alert_type_activated")) {

                    setActivate(true);
                    closeThis();

                }


            }
        }
    };


    /**
     * commit writes synchronously, so the flag is stored before closeThis starts LeashList. The
     * Boolean is unboxed by putBoolean, so passing null would throw.
     */
    public void setActivate(Boolean activate) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor uiEditor = preferences.edit();

        uiEditor.putBoolean("LEASH_ACTIVATED", activate);

        uiEditor.commit();

    }

}
