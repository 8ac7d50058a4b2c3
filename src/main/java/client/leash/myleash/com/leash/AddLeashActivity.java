/*
 * Runs the screen where the user finds and adds a Bluetooth LE tag through a bound
 * BluetoothLeService. A search tap starts a service scan with this activity as callback, and the
 * service reports devices through newDeviceScanned. The first reported device becomes foundDevice
 * and stops the scan. An add tap asks the service to connect; the result arrives as a broadcast,
 * and on success a Leash wrapping the GATT and device is stored on the application object before
 * the detail screen opens two seconds later. A single Handler carries both the scan timeout and
 * that delayed hand-off, so clearing it for one cancels the other.
 */
package client.leash.myleash.com.leash;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import client.leash.myleash.com.leash.bluetooth.BLEHandlerCallback;
import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.Leash;

/**
 * Implements BLEHandlerCallback so the service can call newDeviceScanned on this instance while a
 * scan it started is running.
 */
public class AddLeashActivity extends AppCompatActivity implements BLEHandlerCallback {

    private Button searchButton;
    private Button addButton;
    private ImageView deviceImage;
    private TextView deviceMACLabel;
    private ProgressBar spinner;

    private BluetoothLeService mBluetoothLeService;
    private boolean mConnected = false;

    /**
     * Holds the device to add: null until a scan reports one, and reset to null when the user
     * stops a scan, so addTapped then does nothing.
     */
    BluetoothDevice foundDevice;
    /**
     * Built only after a GATT connected broadcast for foundDevice, and then handed to
     * AppContext.leashToBeAdded.
     */
    Leash leash;
    BluetoothGatt gatt;

    private static final String TAG = AddLeashActivity.class.getSimpleName();

    private boolean isScanning = false;
    /**
     * Shared by the scan timeout and the two-second hand-off. Every post first removes all pending
     * callbacks, so at most one of them is waiting.
     */
    private Handler mHandler;
    /**
     * Scan timeout in milliseconds: 10000 ms is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_leash);

        addButton = (Button) findViewById(R.id.addButton);
        searchButton = (Button) findViewById(R.id.searchButton);
        deviceImage = (ImageView) findViewById(R.id.deviceImage);
        deviceMACLabel = (TextView) findViewById(R.id.deviceMAC);
        spinner = (ProgressBar) findViewById(R.id.spinner);

        mHandler = new Handler();

        isScanning = false;

        // Alpha 0 hides these views but keeps their layout space and clicks. addTapped checks
        // foundDevice, so tapping the unseen button before a result does nothing.
        addButton.setAlpha(0);
        deviceImage.setAlpha(0);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding is asynchronous; mBluetoothLeService stays null until onServiceConnected runs,
        // and scanLeDevice and addTapped use it without a null check.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen stops any scan left running and cancels its timeout.
        if (isScanning) scanLeDevice(false);
        // The receiver is live only between onResume and onPause, so connection broadcasts sent
        // while paused are not seen here.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isScanning) scanLeDevice(false);
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        // A pending hand-off or scan timeout would otherwise run against the null service.
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothLeService = null;
        if (isScanning) scanLeDevice(false);
    }

    private void changeSubLabel(String label) {
        TextView subLabel  = (TextView) findViewById(R.id.addInstructionLabel);
        subLabel.setText(label);
    }

    /**
     * True clears the previous result and hides the buttons for the scan. False only restores the
     * search button and the prompt, leaving any shown device as it is.
     */
    private void showScanning(boolean b) {
        if (b) {
            changeSubLabel(getResources().getString(R.string.add_label_scanning));
            searchButton.setText(R.string.add_search_stop);
            searchButton.setAlpha(0);
            deviceImage.setAlpha(0);
            deviceMACLabel.setText("");
            addButton.setAlpha(0);
        } else {
            changeSubLabel(getResources().getString(R.string.add_label_click));
            searchButton.setText(R.string.add_search_start);
            searchButton.setAlpha(1.0f);
        }
    }

    /**
     * Reached from newDeviceScanned. Stopping the scan here also clears the pending timeout, which
     * would otherwise reset the screen ten seconds after the search began.
     */
    public void showDevice(BluetoothDevice device, int rssi, String macAddress) {
        Toast.makeText(this, "Found device -- MAC : " + macAddress, Toast.LENGTH_SHORT).show();

        deviceImage.setAlpha(1.0f);
        deviceMACLabel.setText(macAddress);

        addButton.setAlpha(1.0f);
        searchButton.setAlpha(1.0f);
        searchButton.setText(R.string.add_search_start);
        changeSubLabel(getResources().getString(R.string.add_label_add));

        foundDevice = device;
        scanLeDevice(false);
    }

    /**
     * Works as a toggle on isScanning. Stopping by hand also discards the found device, while
     * starting hides the old result through showScanning(true).
     */
    public void searchTapped(View v) {
        if (isScanning == true) {
            foundDevice = null;
            isScanning = false;
            scanLeDevice(false);
            showScanning(false);
        } else {
            isScanning = true;
            scanLeDevice(true);
            showScanning(true);
        }
    }

    public void addTapped(View v) {
        if (foundDevice!= null) {
            // Connection is asynchronous. The outcome comes back as ACTION_GATT_CONNECTED or
            // ACTION_GATT_DISCONNECTED for this address and is handled in mGattUpdateReceiver.
            mBluetoothLeService.connect(foundDevice.getAddress());
            // Buttons stay hidden while connecting; showDisconnected shows them again if the
            // attempt fails.
            searchButton.setAlpha(0);
            addButton.setAlpha(0);
        }
    }

    private void showDisconnected(){
        Toast.makeText(this, "Could not Add device -- MAC : " + foundDevice.getAddress(), Toast.LENGTH_SHORT).show();
        addButton.setAlpha(1.0f);
        searchButton.setAlpha(1.0f);
    }

    private void showConnected() {
        Toast.makeText(this, "Device Connected -- MAC : " + foundDevice.getAddress(), Toast.LENGTH_SHORT).show();

        addButton.setAlpha(0);
        searchButton.setAlpha(0);

        final ImageView addPhoneImage = (ImageView) findViewById(R.id.addPhoneAdded);
        LinearLayout leftTag = (LinearLayout) findViewById(R.id.addTag);
        ImageView addArrow = (ImageView) findViewById(R.id.addArrow);
        ImageView addPhone = (ImageView) findViewById(R.id.addPhone);

        leftTag.setVisibility(View.GONE);
        addArrow.setVisibility(View.GONE);
        addPhone.setVisibility(View.GONE);

        addPhoneImage.setVisibility(View.VISIBLE);

        // The Leash travels to AddLeashDetailActivity through the application object rather than
        // the Intent.
        AppContext appContext = (AppContext) getApplication();
        appContext.leashToBeAdded = leash;

        // Cancels any scan timeout still pending before scheduling the 2000 ms delay that shows
        // the added state before moving on.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openAddDetailActivity();
            }
        }, 2000);
    }

    private void openAddDetailActivity() {
        scanLeDevice(false);
        // Issues a further stop with false as the last argument, where the other scan calls in
        // this class pass true.
        mBluetoothLeService.scan(false, null, false);
        Intent intent = new Intent(this, AddLeashDetailActivity.class);
        startActivity(intent);
    }

    // BLE/ GATT HANDLING STARTS HERE

    private void scanLeDevice(final boolean enable) {
        // The timeout is scheduled before the scan starts. When it fires, it marks the scan
        // stopped, restores the idle screen and stops the service scan if the service is still
        // bound.
        if (enable) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    showScanning(false);
                    if (mBluetoothLeService != null) mBluetoothLeService.scan(false, null, true);
                }
            }, SCAN_PERIOD);

            isScanning = true;
            // Passing this registers the activity as the receiver of newDeviceScanned for this
            // scan.
            mBluetoothLeService.scan(true, this, true);
        } else {
            isScanning = false;
            // A stopped scan needs no timeout; it would reset the screen after a device was found.
            mHandler.removeCallbacksAndMessages(null);
            mBluetoothLeService.scan(false, null, true);
        }
    }

    @Override
    public void newDeviceScanned(BluetoothDevice device, String macAddress, int rssi, byte[] scanRecord) {
        showDevice(device, rssi, macAddress);
    }

    /**
     * Connection changes reach this screen through mGattUpdateReceiver instead, so these callbacks
     * are left empty.
     */
    @Override
    public void connectionState(String macAddress, String deviceName, boolean connected) { }

    @Override
    public void servicesDiscoveredState(String macAddress, String deviceName, boolean discovered) {

    }

    @Override
    public void receivedStringValue(String macAddress, String characteristicId, String characteristicValue) {

    }

    /**
     * Actions are matched as literal strings, so each must equal exactly what the service
     * broadcasts, including case.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");

        intentFilter.addAction("ACTION_LEASH_SCANNED");
        intentFilter.addAction("ACTION_OTHER_SCANNED");

        intentFilter.addAction("BlUETOOTH_START_SCAN");
        intentFilter.addAction("BlUETOOTH_STOP_SCAN");

        return intentFilter;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If Bluetooth cannot be initialized, the screen closes, because scanning and
            // connecting need the service.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference when the service is lost, which the timeout runnable checks
            // before stopping the scan.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The device address comes from the broadcast extra. The scan start and stop actions
            // ignore it.
            final String mac = intent.getStringExtra("EXTRA_DATA_DEVICE");
            if ("BlUETOOTH_START_SCAN".equals(action)) {
                spinner.setVisibility(View.VISIBLE);
            } else if ("BlUETOOTH_STOP_SCAN".equals(action)) {
                spinner.setVisibility(View.INVISIBLE);
            } else if (foundDevice != null && (foundDevice.getAddress().equalsIgnoreCase(mac))){
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    if (foundDevice != null && (foundDevice.getAddress().equalsIgnoreCase(mac))){
                        mConnected = true;
                        // The service's GATT for this address goes into a new Leash together with
                        // the found device.
                        gatt = mBluetoothLeService.getBluetoothGatt(foundDevice.getAddress());
                        leash = new Leash();
                        leash.setGatt(gatt);
                        leash.setDevice(foundDevice);
                        showConnected();
                    }
                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnected = false;
                    showDisconnected();
                }
            }
        }
    };
}
