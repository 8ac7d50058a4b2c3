/*
 * Robolectric tests of the Bluetooth side. They cover alarm scans that record other people's tags
 * where the phone is, adding one's own tag from scan to saved row and upload, disconnect and found
 * notifications, battery reads, uploads after a scan, and reacting to the adapter being switched
 * off and on. Scans and GATT connections are driven by hand through shadow callbacks. The main
 * looper is idled, sometimes for seconds of fake time, so that the service's posted work and
 * timers run.
 */
package client.leash.myleash.com.leash;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.Leash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends RobolectricHost {
    /**
     * Delivers a GPS fix through the shadow location manager and idles the main looper so listener
     * calls posted there run. Its time is now, so getLastLocation's newer-time check prefers it to
     * any older fix.
     */
    Location phoneAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    @Test
    public void alarmScanStoresTagsOfOthersWithPhoneLocation() throws Exception {
        phoneAt(52.52, 13.40);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        // Runs the service exactly as the alarm would start it.
        Robolectric.buildService(BluetoothLeService.class, alarmIntent).create().startCommand(0, 1);

        BluetoothAdapter.LeScanCallback scan = bluetoothAdapter().getSingleLeScanCallback();
        // Only a device with the tag's name counts: the headphones are seen but not stored.
        scan.onLeScan(device(TAG_MAC, BluetoothLeService.TAG_DEVICE_NAME), -60, new byte[0]);
        scan.onLeScan(device("11:22:33:44:55:66", "Headphones"), -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();

        Leash found = database.getLeash(TAG_MAC);
        // Type 2 is what this scan gives a found tag, while own tags saved through the add screen
        // get type 1. The row is stamped with the phone's latitude set by phoneAt.
        assertEquals(2, found.getType());
        assertEquals(52.52, found.getLatitude(), 0);
        assertNull(database.getLeash("11:22:33:44:55:66"));
        assertEquals(1, database.numberOfRows());

        // Ten seconds of fake time later, the service has stopped the scan on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(bluetoothAdapter().getLeScanCallbacks().isEmpty());
    }

    @Test
    public void addsTagEndToEnd() throws Exception {
        // Logged in so that the saved tag can be uploaded to the server.
        logIn();
        bindBluetoothService();
        AddLeashActivity add = Robolectric.setupActivity(AddLeashActivity.class);
        add.searchTapped(null);
        bluetoothAdapter().getSingleLeScanCallback().onLeScan(device(TAG_MAC, BluetoothLeService.TAG_DEVICE_NAME), -60, new byte[0]);
        // Idled so the scan result posted to the main thread reaches the add screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TAG_MAC, ((TextView) add.findViewById(R.id.deviceMAC)).getText().toString());

        add.addTapped(null);
        BluetoothGatt gatt = app.getBlueToothGatt(TAG_MAC);
        // The connection is reported by hand. Three seconds of fake time then let the add screen
        // hand over to the detail screen.
        shadowOf(gatt).notifyConnection(TAG_MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(".AddLeashDetailActivity", started(shadowOf(add).getNextStartedActivity()));

        AddLeashDetailActivity detail = Robolectric.setupActivity(AddLeashDetailActivity.class);
        ((TextView) detail.findViewById(R.id.detailFormName)).setText("Keys");
        // Saving through the menu writes the row as type 1 with a photo that loads, then opens the
        // home screen. The upload finishes later, so the test waits for the uploaded flag.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        Leash saved = database.getLeash(TAG_MAC);
        assertEquals(1, saved.getType());
        assertEquals("Keys", saved.getName());
        assertNotNull(Helper.loadImage(saved.getPhoto()));
        assertEquals(".LeashWorld", started(shadowOf(detail).getNextStartedActivity()));
        waitFor(() -> database.getLeash(TAG_MAC).getUploaded());
        assertEquals("Keys", server.tags.get("AABBCCDDEE01LEASH").get("name"));
        // The server keys tags by tag id and holds statusCode as a Long.
        assertEquals(1L, server.tags.get("AABBCCDDEE01LEASH").get("statusCode"));
        LeashWorld world = Robolectric.setupActivity(LeashWorld.class);
        // leashList is private, so it is read by reflection to count the tags the home screen
        // shows.
        assertEquals(1, ReflectionHelpers.<java.util.List<?>>getField(world, "leashList").size());
    }

    @Test
    public void foundTagStaysOfferedAndLeavingBeforeHandOffOpensNothing() {
        bindBluetoothService();
        ActivityController<AddLeashActivity> controller = Robolectric.buildActivity(AddLeashActivity.class).setup();
        AddLeashActivity add = controller.get();
        add.searchTapped(null);
        bluetoothAdapter().getSingleLeScanCallback().onLeScan(device(TAG_MAC, BluetoothLeService.TAG_DEVICE_NAME), -60, new byte[0]);
        // Eleven seconds outlast the ten-second scan, yet the found tag stays offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.add_label_add), ((TextView) add.findViewById(R.id.addInstructionLabel)).getText().toString());

        add.addTapped(null);
        shadowOf(app.getBlueToothGatt(TAG_MAC)).notifyConnection(TAG_MAC);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the screen inside the three-second hand-off must cancel it, so no detail
        // screen is started.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void leavingAddUnsavedDisconnectsTag() {
        BluetoothLeService service = bindBluetoothService();
        // A type 2 row for the tag, as a scan would leave it.
        database.addLeash(new Leash(null, TAG_MAC, 0, null, null, null, null, 2));
        BluetoothGatt gatt = connect(service, TAG_MAC);
        // leashToBeAdded stands for the tag the detail screen is adding. Finishing without saving
        // hands it to disconnectAddLeash.
        app.leashToBeAdded = new Leash();
        app.leashToBeAdded.setMacaddress(TAG_MAC);
        ActivityController<AddLeashDetailActivity> add = Robolectric.buildActivity(AddLeashDetailActivity.class).setup();
        add.get().finish();
        add.pause();
        assertEquals(TAG_MAC, app.disconnectAddLeash.getMacaddress());

        // The next home screen is what acts on disconnectAddLeash and drops the connection.
        Robolectric.setupActivity(LeashWorld.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isConnected(gatt, null));
    }

    @Test
    public void disconnectAlertsAndLostTagFoundNotify() {
        BluetoothLeService service = bindBluetoothService();
        // With alert and lost both true, connecting raises the found notification and
        // disconnecting raises the out-of-range one.
        myTag(true, true);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        BluetoothGatt gatt = connect(service, TAG_MAC);
        // Notification ids: 1 is for found, 3 for out of range, and 2, checked further down, for
        // Bluetooth off.
        assertEquals("\"Keys\" has been found.", shadowOf(notifications.getNotification(1)).getContentText());
        assertEquals(".LeashWorld", started(shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent()));
        assertNull(notifications.getNotification(3));

        shadowOf(gatt).notifyDisconnection(TAG_MAC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"Keys\" is out of range.", shadowOf(notifications.getNotification(3)).getContentText());
    }

    @Test
    public void batteryReadIsStored() {
        BluetoothLeService service = bindBluetoothService();
        myTag(false, false);
        BluetoothGatt gatt = connect(service, TAG_MAC);
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The level characteristic holds 77, which readBattery must store on the row.
        level.setValue(new byte[] {77});
        battery.addCharacteristic(level);
        shadowOf(gatt).addDiscoverableService(battery);
        gatt.discoverServices();

        // discoverServices above is what makes the battery service visible to readBattery.
        service.readBattery(gatt);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, database.getLeash(TAG_MAC).getBattery());
    }

    @Test
    public void scanEndUploadsTagPositionAndBattery() throws Exception {
        logIn();
        BluetoothLeService service = bindBluetoothService();
        Leash leash = myTag(false, false);
        leash.setBattery(64);
        database.updateLeash(leash);

        // The test sets no phone location. The latitude checked below, 48.1, is the one myTag
        // stored.
        service.scan(false, null, true);
        // Three separate server answers are awaited: tag saved, position saved and battery stored.
        waitFor(() -> database.getLeash(TAG_MAC).getUploaded() && database.getLeash(TAG_MAC).getUpdatedLocation()
                && server.batteries.containsKey("AABBCCDDEE01LEASH"));
        assertEquals("Keys", server.tags.get("AABBCCDDEE01LEASH").get("name"));
        assertEquals(48.1, ((Number) server.positions.get(server.positions.size() - 1).get("latitude")).doubleValue(), 0);
        // Compared as 64L because the server's map holds a Long; an Integer 64 would not be equal.
        assertEquals(64L, server.batteries.get("AABBCCDDEE01LEASH"));
    }

    @Test
    public void bluetoothOffNotifiesAndOnScansAndReconnects() {
        BluetoothLeService service = bindBluetoothService();
        myTag(false, false);
        // Adapter state changes reach the app as the system broadcast, delivered when the looper
        // is idled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Bluetooth is turned off", shadowOf(shadowOf(manager).getNotification(2)).getContentTitle());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Three seconds let the service reconnect the known tag and restart scanning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(service.getBluetoothGatt(TAG_MAC));
        assertFalse(bluetoothAdapter().getLeScanCallbacks().isEmpty());
    }
}
