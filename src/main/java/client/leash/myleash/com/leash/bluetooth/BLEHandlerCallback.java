/*
 * Callback contract for a Bluetooth LE handler. It reports connection and discovery state, each
 * scanned device with its RSSI and scan record, and received characteristic string values.
 */
package client.leash.myleash.com.leash.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BLEHandlerCallback {
    void connectionState(String macAddress, String deviceName, boolean connected);
    void servicesDiscoveredState(String macAddress, String deviceName, boolean discovered);
    void newDeviceScanned(BluetoothDevice device, String macAddress, int rssi, byte[] scanRecord);
    void receivedStringValue(String macAddress, String characteristicId, String characteristicValue);
}
