/*
 * Signs a user in with email and password and, once the server accepts, saves the returned session
 * details and opens LeashList. loginTapped checks the fields and builds the JSON body, adding the
 * Firebase token when the preference flag says it was not sent yet. login shows a progress dialog
 * and queues the request, passing this activity as the callback. The server's answer then arrives
 * through serverSuccessResponse, serverFailureResponse or networkFailure. Each of these dismisses
 * the dialog that login created.
 */
package client.leash.myleash.com.leash;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements NetworkCallback {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Tag given both when building the request and when queueing it. The callbacks receive a
     * requestTag, but this class does not check it.
     */
    private final String REQUEST_STRING = "login_request";
    private TextView emailTextView;
    private TextView passwordtextView;
    private ProgressDialog pDialog;
    private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        // The cast requires the app's Application class to be AppContext; any other class throws
        // ClassCastException here.
        appContext = (AppContext)getApplication();

        emailTextView = (TextView) findViewById(R.id.emailTextView);
        passwordtextView = (TextView) findViewById(R.id.passwordTextView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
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

    public void loginTapped(View view)
    {
        String email = emailTextView.getText().toString();
        String password = passwordtextView.getText().toString();
        // isEmpty only rejects zero-length text, so a field holding just spaces passes and is sent
        // as is.
        if (email.isEmpty() || password.isEmpty())
        {
            Toast.makeText(LoginActivity.this, "Please fill in both email and password.", Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("authProvider", "Normal");
        parameters.put("authKey", password);
        parameters.put("authUserId", email);

        // Post if did not already post
        boolean sentToken = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sentTokenToServer", false);
        // The flag defaults to false when the preference is absent, so the token is sent. This
        // activity only reads the flag.
        if (!sentToken)
        {
            String token = FirebaseInstanceId.getInstance().getToken();
            // When Firebase has no token yet, gcmToken is left out and login goes ahead without
            // it.
            if (token != null)
            {
                parameters.put("gcmToken", token);
            }
        }
        // Every value in the map is a String, so all body fields are JSON strings.
        JSONObject jsonBody = new JSONObject(parameters);
        login(jsonBody);
    }

    private void login(JSONObject jsonBody)
    {
        // A new dialog is made for each attempt and is stored in pDialog so the callbacks can
        // dismiss it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Login...");
        pDialog.show();
        // Passing this as the callback makes the result come back through the three response
        // methods below.
        JsonObjectRequest jsonObjectRequest = NetworkManager.loginRequest(jsonBody, this, REQUEST_STRING);
        NetworkManager.getInstance(this).addToRequestQueue(jsonObjectRequest, this, REQUEST_STRING);
    }

    public void forgotTapped(View view)
    {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void serverSuccessResponse(JSONObject response, String requestTag, String macAddress) {
        // The dialog is dismissed before parsing, so it closes on both the success path and the
        // JSONException path.
        pDialog.dismiss();

        // The fields are read again when the response arrives, so text edited during the request
        // is what gets saved.
        String email = emailTextView.getText().toString();
        String password = passwordtextView.getText().toString();

        HashMap<String, String> loginDetails = new HashMap<String, String>();
        try {
            // If any of the four response keys is missing, getString throws. Nothing is saved, and
            // the user stays here with an error toast.
            loginDetails.put("pref_username_key", response.getString("userKey"));
            loginDetails.put("pref_session_key", response.getString("sessionKey"));
            loginDetails.put("pref_user_name", response.getString("firstname"));
            loginDetails.put("pref_user_surname", response.getString("lastname"));
            loginDetails.put("pref_auth_key", password);
            loginDetails.put("pref_auth_id", email);
            // The saved details include the typed password and email next to the server-issued
            // keys.
            appContext.setLoginDetails(loginDetails);
            Toast.makeText(LoginActivity.this, "Login success", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LeashList.class);
            // CLEAR_TOP together with finish() keeps this screen out of the back stack after a
            // successful login.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(LoginActivity.this, "Unable to login", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void serverFailureResponse(JSONObject response, String requestTag, String macAddress) {
        pDialog.dismiss();
        try {
            // If the failure body has no "message" key, the user gets the generic toast instead.
            String errorMsg = response.getString("message");
            Toast.makeText(LoginActivity.this, "Unable to login,  " + errorMsg, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(LoginActivity.this, "Unable to login", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void networkFailure(String tag) {
        // The dialog is dismissed before the app-wide network alert is shown.
        pDialog.dismiss();
        appContext = (AppContext)getApplication();
        appContext.showNetworkFailAlert();
    }
}
