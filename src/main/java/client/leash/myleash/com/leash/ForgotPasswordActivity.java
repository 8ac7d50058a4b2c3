/*
 * Lets a user ask the server for a password reminder by email. forgotPasswordTapped checks the
 * field, opens a progress dialog and queues one request tagged with REQUEST_STRING, with this
 * activity as its NetworkCallback. Each of the three callbacks dismisses that dialog, so none of
 * them should run before a tap has created it. Success returns to LeashList. A server failure
 * shows the server's reason, and a network failure is left to the application-wide alert.
 */
package client.leash.myleash.com.leash;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements NetworkCallback {

    private TextView emailTextView;
    private ProgressDialog pDialog;

    /**
     * The same tag is given both when building the request and when queuing it, so both calls
     * refer to the same request.
     */
    private static final String REQUEST_STRING = "forgot_password_query";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // This field is read on every tap, so it must be set here before the button can be used.
        emailTextView = (TextView) findViewById(R.id.forgotEditText);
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
     * The single View parameter is the signature Android needs for a click handler named in the
     * layout XML.
     */
    public void forgotPasswordTapped(View view) {
        String email = emailTextView.getText().toString();
        // Only an empty string is refused; the text is not trimmed or checked for format, so a
        // single space is sent as an address.
        if(email.isEmpty()) {
            Toast.makeText(this,"Please fill in an email address",Toast.LENGTH_SHORT).show();
        }else{
            // The dialog is stored in a field because the callbacks that dismiss it run later,
            // outside this method.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Sending request to server...");
            pDialog.show();

            // Only emailAddress carries a value; the session key, user key and mobile number go to
            // the server as empty strings.
            HashMap<String,String> params = new HashMap<String, String>();
            params.put("sessionKey","");
            params.put("userKey","");
            params.put("emailAddress",email);
            params.put("mobileNo","");

            JsonObjectRequest request = NetworkManager.forgotPasswordRequest(new JSONObject(params),this,REQUEST_STRING);
            NetworkManager.getInstance(this).addToRequestQueue(request,this,REQUEST_STRING);
        }
    }

    @Override
    public void serverSuccessResponse(JSONObject response, String requestTag, String macAddress) {
        pDialog.dismiss();
        Toast.makeText(this, "Lost Password,  A password reminder has been sent to your email address.", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LeashList.class);
        // With CLEAR_TOP, any activities above an existing LeashList in the task are removed;
        // finish() also ends this screen if LeashList was not already in the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void serverFailureResponse(JSONObject response, String requestTag, String macAddress) {
        pDialog.dismiss();

        // If the reply has no "message" field, the toast goes without the reason.
        try {
            String message = response.getString("message");
            Toast.makeText(this,"Unable to send the request,  "+message,Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this,"Unable to send the request",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void networkFailure(String requestTag) {
        pDialog.dismiss();
        // The cast requires the application class to be AppContext, which owns the shared
        // network-failure alert.
        AppContext appContext = (AppContext)this.getApplication();
        appContext.showNetworkFailAlert();
    }
}
