package client.leash.myleash.com.leash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;

import java.util.ArrayList;

/**
 * List of my tags and the tags of others seen nearby; a row opens its DetailActivity. While shown
 * it turns the app's push alerts into messages, and sends a deactivated account to
 * DeactivatedActivity.
 */
public class LeashList extends AppCompatActivity {

    private AppContext appContext;
    private DatabaseManager databaseManager;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leash_list);

        appContext = (AppContext) getApplication();
        databaseManager = DatabaseManager.getInstance(this);

        listView = (ListView) findViewById(R.id.leashListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appContext.detailLeash = (Leash) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(applicationReceiver, Helper.makeApplicationIntentFilter());
        refreshList();

        boolean activated = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LEASH_ACTIVATED", true);
        if (!activated) {
            openDeactivated();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(applicationReceiver);
    }

    private void refreshList() {
        ArrayList<Leash> leashList = databaseManager.getAllLeashByType(Leash.LEASH_TYPE_MINE);
        leashList.addAll(databaseManager.getAllLeashByType(Leash.LEASH_TYPE_OTHER));
        listView.setAdapter(new LeashListAdapter(this, R.layout.activity_leash_list_item, leashList));
    }

    private void openDeactivated() {
        Intent intent = new Intent(this, DeactivatedActivity.class);
        startActivity(intent);
    }

    private void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
    }

    private final BroadcastReceiver applicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String alertType = intent.getStringExtra(AppContext.APPLICATION_ALERT_TYPE);
            String extra = intent.getStringExtra(AppContext.APPLICATION_EXTRA_DATA);
            if (AppContext.APPLICATION_ALERT_TYPE_LOST.equals(alertType)) {
                // The extra is the tag id of the lost tag whose position was just stored.
                Leash leash = databaseManager.getLeash(Helper.MacAddressFromTagId(extra));
                if (leash != null) {
                    String leashName = "\"" + leash.getName() + "\"";
                    showAlert(getString(R.string.found_notification).replace("LEASHNAME", leashName));
                }
                refreshList();
            } else if (AppContext.APPLICATION_ALERT_TYPE_REVERIFY.equals(alertType)
                    || AppContext.APPLICATION_ALERT_TYPE_GRACE_EXPIRED.equals(alertType)) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("LEASH_ACTIVATED", false).commit();
                openDeactivated();
            } else if (AppContext.APPLICATION_ALERT_TYPE_REGISTRATION.equals(alertType)) {
                showAlert(getString(R.string.registration_alert));
            } else if (extra != null) {
                showAlert(extra);
            }
        }
    };
}
