package client.leash.myleash.com.leash.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import client.leash.myleash.com.leash.AppContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Scans for tags, keeps one GATT connection per tag MAC address, and reports every scan,
 * connection, RSSI and battery read as a broadcast carrying the MAC in "EXTRA_DATA_DEVICE".
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    // A tag advertises this name; every other device is reported as "ACTION_OTHER_SCANNED".
    public final static String TAG_DEVICE_NAME = "LEASH";
    // Milliseconds that the repeating scan started by startScan runs.
    private static final long SCAN_PERIOD = 10000;

    private final static UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final static UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private final static UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private final static UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    // Alert levels written to the tag: a mild alert flashes the LED, a high one sounds the buzzer.
    private final static int ALERT_LEVEL_LED = 1;
    private final static int ALERT_LEVEL_BUZZER = 2;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private final HashMap<String, BluetoothGatt> gattMap = new HashMap<String, BluetoothGatt>();
    private final HashSet<String> connectedDevices = new HashSet<String>();
    private BLEHandlerCallback scanCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
        ((AppContext) getApplication()).bluetoothService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Started by the repeating alarm of AppContext: one scan of SCAN_PERIOD.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startScan();
        return START_NOT_STICKY;
    }

    public boolean initialize() {
        if (bluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void startScan() {
        if (!isBluetoothOn()) {
            return;
        }
        scan(true, null, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scan(false, null, true);
            }
        }, SCAN_PERIOD);
    }

    /**
     * Starts or stops the LE scan; found tags go to callback as well as to the broadcasts.
     * announce sends "BlUETOOTH_START_SCAN" or "BlUETOOTH_STOP_SCAN".
     */
    public void scan(boolean enable, BLEHandlerCallback callback, boolean announce) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            scanCallback = callback;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanCallback = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        if (announce) {
            broadcastUpdate(enable ? "BlUETOOTH_START_SCAN" : "BlUETOOTH_STOP_SCAN", null);
        }
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            final String macAddress = device.getAddress();
            if (!TAG_DEVICE_NAME.equals(device.getName())) {
                broadcastUpdate("ACTION_OTHER_SCANNED", macAddress);
                return;
            }
            broadcastUpdate("ACTION_LEASH_SCANNED", macAddress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanCallback != null) {
                        scanCallback.newDeviceScanned(device, macAddress, rssi, scanRecord);
                    }
                }
            });
        }
    };

    public boolean connect(String macAddress) {
        if (bluetoothAdapter == null || macAddress == null) {
            return false;
        }
        BluetoothGatt gatt = gattMap.get(macAddress);
        if (gatt != null) {
            return gatt.connect();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        gatt = device.connectGatt(this, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        gattMap.put(macAddress, gatt);
        return true;
    }

    public void disconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void removeBluetoothGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            String macAddress = gatt.getDevice().getAddress();
            gattMap.remove(macAddress);
            connectedDevices.remove(macAddress);
            gatt.close();
        }
    }

    public BluetoothGatt getBluetoothGatt(String macAddress) {
        return gattMap.get(macAddress);
    }

    public boolean isConnected(BluetoothGatt gatt, BluetoothDevice device) {
        return gatt != null && connectedDevices.contains(gatt.getDevice().getAddress());
    }

    public void readRSSI(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    public void readBattery(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, BATTERY_SERVICE, BATTERY_LEVEL);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    public void startLED(BluetoothGatt gatt) {
        writeAlertLevel(gatt, ALERT_LEVEL_LED);
    }

    public void startBuzzer(BluetoothGatt gatt) {
        writeAlertLevel(gatt, ALERT_LEVEL_BUZZER);
    }

    private void writeAlertLevel(BluetoothGatt gatt, int level) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL);
        if (characteristic != null) {
            characteristic.setValue(level, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(characteristic);
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceId, UUID characteristicId) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            Log.w(TAG, "No service " + serviceId + " on " + gatt.getDevice().getAddress());
            return null;
        }
        return service.getCharacteristic(characteristicId);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String macAddress = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedDevices.add(macAddress);
                broadcastUpdate("ACTION_GATT_CONNECTED", macAddress);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedDevices.remove(macAddress);
                broadcastUpdate("ACTION_GATT_DISCONNECTED", macAddress);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL.equals(characteristic.getUuid())) {
                Intent intent = deviceIntent("ACTION_DATA_AVAILABLE", gatt.getDevice().getAddress());
                intent.putExtra("EXTRA_DATA_DEVICE_CHARACTERISTIC_TYPE", "EXTRA_DATA_DEVICE_CHARACTERISTIC_BATTERY");
                intent.putExtra("EXTRA_DATA_DEVICE_CHARACTERISTIC_VALUE", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                sendBroadcast(intent);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = deviceIntent("EXTRA_DATA_DEVICE_READ_RSSI", gatt.getDevice().getAddress());
                intent.putExtra("EXTRA_DATA_DEVICE_READ_RSSI", rssi);
                sendBroadcast(intent);
            }
        }
    };

    private void broadcastUpdate(String action, String macAddress) {
        sendBroadcast(deviceIntent(action, macAddress));
    }

    private static Intent deviceIntent(String action, String macAddress) {
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_DATA_DEVICE", macAddress);
        return intent;
    }
}
