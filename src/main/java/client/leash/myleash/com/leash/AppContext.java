/*
 * Acts as the app-wide hub for tracker tags. On creation it gets singleton managers for network,
 * database, location and helper, registers two broadcast receivers, and schedules a repeating
 * alarm that starts the Bluetooth LE service. Broadcasts from that service update the matching
 * Leash row with location, battery or connection time, and may raise notifications; a stop-scan
 * broadcast then pushes pending rows to the server. Server replies come back through the
 * NetworkCallback methods, which set per-leash flags so finished work is not resent. Push messages
 * given to handleNotification become database updates and in-app broadcasts, and each request
 * built here reads session and user keys from the private preferences file.
 */
package client.leash.myleash.com.leash;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;
import client.leash.myleash.com.leash.location.LeashLocationManager;
import client.leash.myleash.com.leash.network.NetworkCallback;
import client.leash.myleash.com.leash.network.NetworkManager;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Passes itself as the NetworkCallback for each request it queues, so the success and failure
 * methods below receive the replies, keyed by the tag string given when queuing and the leash MAC
 * address.
 */
public class AppContext extends Application implements NetworkCallback {
    private static final String TAG = AppContext.class.getSimpleName();
    /**
     * Action of the in-app alert broadcast; the APPLICATION_ALERT_TYPE extra holds one of the
     * APPLICATION_ALERT_TYPE_* values and APPLICATION_EXTRA_DATA holds the payload, if any.
     */
    public static final String APPLICATION_SHOW_ALERT = "application_show_alert";
    public static final String APPLICATION_LOGIN = "application_login";
    public static final String APPLICATION_EXTRA_DATA = "application_extra_data";
    public static final String APPLICATION_ALERT_TYPE = "application_alert_type";
    public static final String APPLICATION_DEVICE_MACADDRESS = "application_device_data";
    public static final String APPLICATION_ALERT_TYPE_LOST = "application_alert_type_lost";
    public static final String APPLICATION_ALERT_TYPE_REGISTRATION = "application_alert_type_registration";
    public static final String APPLICATION_ALERT_TYPE_REVERIFY = "application_alert_type_reverify";
    public static final String APPLICATION_ALERT_TYPE_GRACE_EXPIRED = "application_alert_type_grace_expired";
    public static final String APPLICATION_ALERT_TYPE_ACTIVATED = "application_alert_type_activated";
    //Preferences
    private final String SHARED_FILENAME = "com.myleash.leash.shared_preferences";
    /**
     * These keys name entries in the preferences file and are also the map keys callers must use
     * in the maps given to setLoginDetails and setUpdateUserDetails.
     */
    public static final String PREF_USER_PHOTO = "pref_user_photo";
    public static final String PREF_USER_NAME = "pref_user_name";
    public static final String PREF_USER_SURNAME = "pref_user_surname";
    public static final String PREF_USER_KEY  = "pref_username_key";
    public static final String PREF_SESSION_KEY  = "pref_session_key";
    public static final String PREF_AUTH_KEY  = "pref_auth_key";
    public static final String PREF_AUTH_ID  = "pref_auth_id";
    public static final String PREF_GCM_TOKEN  = "pref_gcm_token";
    //classes
    private DatabaseManager databaseManager;
    /**
     * Assigned from outside this class. Several methods test it for null and return false or do
     * nothing while it is unset.
     */
    public BluetoothLeService bluetoothService;
    public NetworkManager networkManager;
    public Helper helper;
    public LeashLocationManager leashLocationManager;
    //other
    public Leash detailLeash;
    public Leash leashToBeAdded;
    public Leash disconnectAddLeash;

    public AppContext(){

    }
    /**
     * The database manager gets a back reference to this object, and both receivers are registered
     * before the first scan alarm is set.
     */
    public void onCreate(){
        super.onCreate();
        networkManager = NetworkManager.getInstance(this);
        databaseManager = DatabaseManager.getInstance(this);
        databaseManager.appContext=this;
        leashLocationManager = LeashLocationManager.getInstance(this);
        helper = Helper.getInstance(this);
        // Field initializers run before onCreate, so both receiver fields already hold their
        // objects here.
        registerReceiver(mGattUpdateReceiver, Helper.makeGattUpdateIntentFilter());
        registerReceiver(bluetoothAdapterReceiver, Helper.makeBluetoothAdapterFilter());
        startRepeatBluetoothScan();
    }

    public void showNetworkFailAlert() {
        Toast toast = Toast.makeText(getApplicationContext(), "Network Failure, please check your internet connection", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * A missing key reads as the empty string, so the user counts as logged in only when both the
     * user key and the session key are stored and non-empty.
     */
    public boolean isLoggedIn() {
        SharedPreferences settings = this.getSharedPreferences(SHARED_FILENAME, MODE_PRIVATE);
        String user_key = settings.getString(PREF_USER_KEY, "");
        String sessionkey = settings.getString(PREF_SESSION_KEY, "");
        if (!user_key.isEmpty() && !sessionkey.isEmpty()) {
            return true ;
        }
        return false;
    }

    /**
     * Under the SharedPreferences contract, putString with a null value removes the key, so an
     * entry absent from the map clears any stored value; without PREF_SESSION_KEY, for example,
     * isLoggedIn then returns false.
     */
    public void setLoginDetails(HashMap<String, String> map) {
        SharedPreferences settings = this.getSharedPreferences(SHARED_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_PHOTO,map.get(PREF_USER_PHOTO));
        editor.putString(PREF_USER_NAME, map.get(PREF_USER_NAME));
        editor.putString(PREF_USER_SURNAME,map.get(PREF_USER_SURNAME));
        editor.putString(PREF_USER_KEY,map.get(PREF_USER_KEY));
        editor.putString(PREF_SESSION_KEY,map.get(PREF_SESSION_KEY));
        editor.putString(PREF_AUTH_KEY,map.get(PREF_AUTH_KEY));
        editor.putString(PREF_AUTH_ID,map.get(PREF_AUTH_ID));
        // commit writes synchronously, so receivers of the login broadcast sent next already read
        // the new values.
        editor.commit();
        broadcastForLogin();
    }

    /**
     * Only name and surname are rewritten; keys, photo and auth entries stay as they were.
     */
    public void setUpdateUserDetails(HashMap<String, String> map) {
        SharedPreferences settings = this.getSharedPreferences(SHARED_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_NAME,map.get(PREF_USER_NAME));
        editor.putString(PREF_USER_SURNAME,map.get(PREF_USER_SURNAME));
        editor.commit();
    }

    /**
     * Returns every entry in the preferences file, so callers cast each value they read, as the
     * request builders below do with the two keys.
     */
    public Map<String,?> getLoginDetails() {
        SharedPreferences settings = this.getSharedPreferences(SHARED_FILENAME, MODE_PRIVATE);
        return settings.getAll();
    }

    public void startRepeatBluetoothScan() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, BluetoothLeService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, and
        // setting an alarm with an equal PendingIntent replaces the earlier alarm, so repeated
        // calls do not stack alarms.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A trigger time of 1000 ms after the epoch is already past, so the first start fires at
        // once; the service is then started about every 120000 ms, two minutes, with inexact
        // timing that lets the system batch wakeups.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, 1000,120000, alarmIntent);
    }

    public void uploadProfileImage() {

    }

    /**
     * Does nothing while logged out. The reply arrives at the callbacks under the tag
     * update_user_request.
     */
    public void updateUserDetails() {
        if (isLoggedIn()) {
            Map<String, ?> userDetails = getLoginDetails();
            final String sessionKey = (String) userDetails.get(PREF_SESSION_KEY);
            final String userKey = (String) userDetails.get(PREF_USER_KEY);
            HashMap<String,String> sampleParams = new HashMap<String,String>();
            sampleParams.put("sessionKey",sessionKey);
            sampleParams.put("userKey",userKey);
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // The sentTokenToServer flag lives in the default preferences, not in the login file,
            // and is not changed here.
            boolean sentToken = sharedPreferences
                    .getBoolean("sentTokenToServer", false);
            if(!sentToken) {
                // getToken can return null before a token exists; then the gcmToken field is left
                // out and the body holds only sessionKey and userKey.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                if (refreshedToken != null) {
                    sampleParams.put("gcmToken", refreshedToken);
                }
            }
            JSONObject sampleJson = new JSONObject(sampleParams);
            JsonObjectRequest jsObjRequest = NetworkManager.updateUserRequest(sampleJson, this, "update_user_request");
            NetworkManager.getInstance(this).addToRequestQueue(jsObjRequest, this, "update_user_request");
        }
    }

    //NOTIFICATION
    public void handleNotification(RemoteMessage remoteMessage) {
        // Dispatches on the messageType data field, compared without regard to case; a SILENT
        // message is accepted and ignored.
        String messageType = remoteMessage.getData().get("messageType");
        if (messageType.equalsIgnoreCase("POSITION")) {
            String tagID = remoteMessage.getData().get("tagId");
            String longitute = remoteMessage.getData().get("longitude");
            String latitude = remoteMessage.getData().get("latitude");
            String serverDate = remoteMessage.getData().get("serverDate");
            // Each of the four fields must be non-empty; parseDouble then turns text such as
            // "45.5" and "9.2" into 45.5 and 9.2 and throws NumberFormatException on text that is
            // not a number.
            if (!tagID.isEmpty() && !latitude.isEmpty() && !longitute.isEmpty() && !serverDate.isEmpty()) {
                double longi = Double.parseDouble(longitute);
                double lati = Double.parseDouble(latitude);
                saveLostToDatabase(tagID,lati,longi,serverDate);
                // The broadcast follows the save, so a receiver that reads the leash finds the new
                // position; its extra carries the tag id, not a MAC address.
                broadcastIntentForLost(tagID);
            }
        } else if (messageType.equalsIgnoreCase("REGISTRATION")) {
            broadcastIntentForRegistration();
        } else if (messageType.equalsIgnoreCase("GRACE_EXPIRY")) {
            // GRACE_EXPIRY, ACTIVATE and REVERIFY take their text from the notification body, not
            // from the data payload.
            String message = remoteMessage.getNotification().getBody();
            broadcastIntentForGraceExpired(message);
        } else if (messageType.equalsIgnoreCase("ACTIVATE")) {
            String message = remoteMessage.getNotification().getBody();
            broadcastIntentForActivated(message);
        } else if (messageType.equalsIgnoreCase("REVERIFY")) {
            String message = remoteMessage.getNotification().getBody();
            broadcastIntentForReverify(message);
        } else if (messageType.equalsIgnoreCase("SILENT")) {

        }
    }

    /**
     * Updates only an existing leash: an empty converted address or an unknown leash skips the
     * write, so a position for an unregistered tag is dropped.
     */
    public void saveLostToDatabase(String tagID, double latitude, double longitute, String serverDate) {
        // Helper converts the tag id into the MAC address format that rows are keyed by, and
        // parses the server date string.
        String deviceMacAddress = Helper.MacAddressFromTagId(tagID);
        Date date = Helper.dateFromString(serverDate);
        if (!deviceMacAddress.isEmpty()) {
            Leash lostLeash = databaseManager.getLeash(deviceMacAddress);
            if (lostLeash != null) {
                lostLeash.setLongitude(longitute);
                lostLeash.setLatitude(latitude);
                lostLeash.setDate(date);
                lostLeash.setMacaddress(deviceMacAddress);
                databaseManager.updateLeash(lostLeash);
            }
        }
    }

    /**
     * Marks the row as deleted instead of removing it; clearing the uploaded flag makes the next
     * saveToServer pass send it through saveLeashToServer.
     */
    public void saveDeletedToDatabase(Leash lostLeash) {
        if (lostLeash != null) {
            lostLeash.setDate(new Date());
            lostLeash.setType(Leash.LEASH_TYPE_DELETED);
            lostLeash.setUploaded(false);
            databaseManager.updateLeash(lostLeash);
        }
    }

    /**
     * Disconnects before removing the handle from the service's records, so the removal is done on
     * a handle that has already been told to disconnect.
     */
    public void disconnectBluetoothGatt(Leash l) {
        BluetoothGatt gatt = l.getGatt();
        bluetoothService.disconnect(gatt);
        bluetoothService.removeBluetoothGatt(gatt);
    }

    public void connectLeash(Leash l) {
        bluetoothService.connect(l.getAddress());
    }

    //BROADCAST RECIEVER
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each GATT or scan broadcast; the action strings must match
        // exactly what the Bluetooth service sends.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every branch reads the same extra; it is null for broadcasts that do not carry it.
            final String deviceMacAddress = intent.getStringExtra("EXTRA_DATA_DEVICE");
            if ("ACTION_LEASH_SCANNED".equals(action)) {
                handleScannedLeash(deviceMacAddress);
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                handleConnection(true, deviceMacAddress);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                handleConnection(false, deviceMacAddress);
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // Only the battery characteristic is handled; a missing value extra gives level 0,
                // which saveToServer treats as no reading.
                String type = intent.getStringExtra("EXTRA_DATA_DEVICE_CHARACTERISTIC_TYPE");
                if (type.equalsIgnoreCase("EXTRA_DATA_DEVICE_CHARACTERISTIC_BATTERY")) {
                    Integer batValue = intent.getIntExtra("EXTRA_DATA_DEVICE_CHARACTERISTIC_VALUE",0);
                    handleBattery(batValue,deviceMacAddress);
                }
            } else if ("BlUETOOTH_START_SCAN".equals(action)) {

            } else if ("BlUETOOTH_STOP_SCAN".equals(action)) {
                // The end of a scan triggers the upload, so rows changed during the scan are sent
                // as one batch.
                saveToServer();
            }
        }
    };

    /**
     * Each leash can cause up to three requests. Example: updatedLocation false, uploaded true and
     * battery 80 gives a location request and a battery request but no leash request.
     */
    public void saveToServer() {

        ArrayList<Leash> leashList = databaseManager.getAllLeash();
        for (Leash l : leashList) {
            // The updatedLocation flag is cleared whenever a fresh position is stored and set by
            // the server callbacks, so a position is sent until a reply arrives.
            if (!l.getUpdatedLocation()) {
                saveLeashLocation(l);
            }
            if (!l.getUploaded()) {
                saveLeashToServer(l);
            }
            // Battery has no sent flag, so a positive level is sent again on each pass.
            if (l.getBattery() > 0) {
                saveLeashBattery(l);
            }
        }
    }

    /**
     * Sends when any of latitude, longitude or date is present; the MAC address is passed so the
     * callback can find the row again.
     */
    public void saveLeashLocation(Leash l) {
        if (l.getLatitude() != null || l.getLongitude() != null || l.getDate() != null) {
            Map<String, ?> userDetails = getLoginDetails();
            final String sessionKey = (String) userDetails.get(PREF_SESSION_KEY);
            final String userKey = (String) userDetails.get(PREF_USER_KEY);
            HashMap<String,Object> sampleParams = new HashMap<String,Object>();
            sampleParams.put("sessionKey",sessionKey);
            sampleParams.put("userKey",userKey);
            sampleParams.put("tagId",l.getFlatMacaddress());
            sampleParams.put("latitude",l.getLatitude());
            sampleParams.put("longitude",l.getLongitude());
            sampleParams.put("mobileMandatory","false");
            // Helper formats the stored date as the server expects; tagId is the MAC in flat form
            // from getFlatMacaddress.
            sampleParams.put("positionOn",Helper.formattedDate(l.getDate()));
            JSONObject sampleJson = new JSONObject(sampleParams);
            JsonObjectRequest jsObjRequest = NetworkManager.saveLeashLocationRequest(sampleJson,this,"save_leash_location_request",l.getMacaddress());
            NetworkManager.getInstance(this).addToRequestQueue(jsObjRequest,this,"save_leash_location_request");
        }
    }

    /**
     * The body holds keys, tag id, status code, name and description; the request is queued only
     * when name, description or photo is present, though the photo itself is not sent.
     */
    public void saveLeashToServer(Leash l) {
        Map<String, ?> userDetails = getLoginDetails();
        final String sessionKey = (String) userDetails.get(PREF_SESSION_KEY);
        final String userKey = (String) userDetails.get(PREF_USER_KEY);
        HashMap<String,Object> sampleParams = new HashMap<String,Object>();
        sampleParams.put("sessionKey",sessionKey);
        sampleParams.put("userKey",userKey);
        sampleParams.put("tagId",l.getFlatMacaddress());
        sampleParams.put("statusCode",l.getStatusCode());
        sampleParams.put("name",l.getName());
        sampleParams.put("description",l.getDescription());
        JSONObject sampleJson = new JSONObject(sampleParams);
        // A success reply sets uploaded to true; a failure leaves it false, so the leash is tried
        // again on the next sync.
        if (l.getName() != null || l.getDescription() != null || l.getPhoto() != null) {
            JsonObjectRequest jsObjRequest = NetworkManager.saveLeashRequest(sampleJson, this, "save_leash_request", l.getMacaddress());
            NetworkManager.getInstance(this).addToRequestQueue(jsObjRequest, this, "save_leash_request");
        }
    }

    /**
     * Queued only when the leash has a latitude or a longitude; the level goes in batteryLevel as
     * a number.
     */
    public void saveLeashBattery(Leash l) {
        if (l.getLatitude() != null || l.getLongitude() != null) {
            Map<String, ?> userDetails = getLoginDetails();
            final String sessionKey = (String) userDetails.get(PREF_SESSION_KEY);
            final String userKey = (String) userDetails.get(PREF_USER_KEY);
            HashMap<String,Object> sampleParams = new HashMap<String,Object>();
            sampleParams.put("sessionKey",sessionKey);
            sampleParams.put("userKey",userKey);
            sampleParams.put("tagId",l.getFlatMacaddress());
            sampleParams.put("batteryLevel",l.getBattery());
            sampleParams.put("mobileMandatory","false");
            JSONObject sampleJson = new JSONObject(sampleParams);
            JsonObjectRequest jsObjRequest = NetworkManager.saveBatteryRequest(sampleJson,this,"save_leash_battery_request",l.getMacaddress());
            NetworkManager.getInstance(this).addToRequestQueue(jsObjRequest,this,"save_leash_battery_request");
        }
    }

    /**
     * A known leash gets the last known phone position; an unseen address becomes a new row of
     * type OTHER. Either way updatedLocation is cleared so the next sync uploads the position.
     */
    private void handleScannedLeash(String macaddress) {
        Leash leash = databaseManager.getLeash(macaddress);
        if (leash !=  null) {
            Location location = leashLocationManager.getLastLocation();
            if (location != null) {
                leash.setLatitude(location.getLatitude());
                leash.setLongitude(location.getLongitude());
            }
            // The scan time is not stored here; handleConnection sets the date.
            leash.setUpdatedLocation(false);
            databaseManager.updateLeash(leash);
        } else {
            leash = new Leash();
            leash.setMacaddress(macaddress);
            leash.setType(Leash.LEASH_TYPE_OTHER);
            Location location = leashLocationManager.mLastLocation;
            if (location != null) {
                leash.setLatitude(location.getLatitude());
                leash.setLongitude(location.getLongitude());
            }
            leash.setUpdatedLocation(false);
            databaseManager.addLeash(leash);
        }
        // Only a leash of type MINE that is not connected triggers a connection, so a row just
        // created as OTHER never does in the same call.
        if (leash.getType() == Leash.LEASH_TYPE_MINE && !leash.isConnected() && bluetoothService != null) {
            bluetoothService.connect(leash.getMacaddress());
        }
    }

    /**
     * value is true for a connect and false for a disconnect. For a MINE leash, a disconnect with
     * alert set shows the alert notification, and a connect with lost set shows the found
     * notification.
     */
    private void handleConnection(boolean value, String macaddress) {
        Leash leash = databaseManager.getLeash(macaddress);
        if (leash.getType() == Leash.LEASH_TYPE_MINE) {
            if (!value) {
                if (leash.getAlert()) {
                    showNotificationForAlert(leash);
                }
            } else if (value){
                if (leash.getLost()) {
                    showNotificationForLost(leash);
                }
            }
        }
        // After any notification the row gets the phone position and the current time, is saved,
        // and its location is sent at once without waiting for the next stop-scan sync.
        Location location = leashLocationManager.getLastLocation();
        if (location != null) {
            leash.setLongitude(location.getLongitude());
            leash.setLatitude(location.getLatitude());
        }
        leash.setDate(new Date());
        leash.setUpdatedLocation(false);
        databaseManager.updateLeash(leash );
        // A success reply for this request sets updatedLocation back to true, so saveToServer will
        // not send this position again.
        saveLeashLocation(leash);
    }

    /**
     * Stores the raw level; a value above 0 makes each later saveToServer pass send it.
     */
    private void handleBattery(Integer batValue, String macaddress) {
        Leash leash = databaseManager.getLeash(macaddress);
        leash.setBattery(batValue);
        databaseManager.updateLeash(leash );
    }

    /**
     * Does nothing while the service is unset and skips rows with no MAC address.
     */
    public void connectAllMyLeash() {
        if (bluetoothService != null) {
            ArrayList<Leash> myLeashs = databaseManager.getAllLeashByType(Leash.LEASH_TYPE_MINE);
            for (Leash l: myLeashs) {
                String macAddress = l.getMacaddress();
                if (macAddress != null) {
                    bluetoothService.connect(macAddress);
                }
            }
        }
    }

    /**
     * A null handle is ignored.
     */
    public void disconnectLeash(BluetoothGatt gatt) {
        if (gatt != null) {
            bluetoothService.disconnect(gatt);
        }
    }

    public void disConnectAllMyLeash() {
        if (bluetoothService != null) {
            ArrayList<Leash> myLeashs = databaseManager.getAllLeashByType(Leash.LEASH_TYPE_MINE);
            for (Leash l: myLeashs) {
                l.getGatt();
            }
        }
    }

    /**
     * Returns null both when the service is unset and when the service has no handle for the
     * address.
     */
    public BluetoothGatt getBlueToothGatt(String macaddress) {
        if (bluetoothService != null) {
            return bluetoothService.getBluetoothGatt(macaddress);
        } else {
            return null;
        }
    }

    /**
     * These checks return false while their collaborator is unset, so false can mean off or not
     * yet known.
     */
    public boolean isBluetoothServiceAvailable() {
        if (bluetoothService != null) {
            return true;
        }
        return false;
    }

    public boolean isBluetoothOn() {
        if (bluetoothService != null) {
            return bluetoothService.isBluetoothOn();
        }
        return false;
    }

    public boolean isLocationOn() {
        if (leashLocationManager != null) {
            return leashLocationManager.isLocationOn();
        }
        return false;
    }

    public boolean isConnected(BluetoothGatt gatt, BluetoothDevice device) {
        if (bluetoothService != null) {
            return bluetoothService.isConnected(gatt,device);
        }
        return false;
    }

    //NETWORK SUCCESS DELEGATE
    public void serverSuccessResponse(JSONObject response, String tag, String macaddress) {
        // Rows are found by the MAC address given when the request was queued. A leash success
        // sets uploaded and a location success sets updatedLocation; a battery success only
        // rewrites the row unchanged.
        Leash leash = databaseManager.getLeash(macaddress);
        if (leash != null) {
            if (tag.equalsIgnoreCase("save_leash_request")) {
                leash.setUploaded(true);
            }
            if (tag.equalsIgnoreCase("save_leash_location_request")) {
                leash.setUpdatedLocation(true);
            }
            databaseManager.updateLeash(leash);
        }
    }

    /**
     * A location failure also sets updatedLocation, so that position is not retried, while a leash
     * failure leaves uploaded false and is retried.
     */
    public void serverFailureResponse(JSONObject response, String tag, String mac) {
        Leash leash = databaseManager.getLeash(mac);
        if (leash != null) {
            if (tag.equalsIgnoreCase("save_leash_location_request")) {
                leash.setUpdatedLocation(true);
            }
            databaseManager.updateLeash(leash);
        }
    }

    /**
     * Only logs; no flag changes, so rows still pending are sent again on the next saveToServer
     * pass.
     */
    public void networkFailure(String tag) {
        Log.d("Test","network save fail");
    }

    //NOTIFICATION
    public void showNotificationForBluetooth() {
        // The three notifications share one PendingIntent that opens LeashWorld, because intent
        // and request code match; ids 1, 2 and 3 keep one notification of each kind, each new one
        // replacing the last.
        Intent notificationIntent = new Intent(this, LeashWorld.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setDefaults is called twice in the chain; the later call replaces the first, so only
        // sound and lights defaults apply.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setTicker("Sensor Tracker")
                .setContentTitle("Bluetooth is turned off")
                .setContentText("Sensor Tracker needs Bluetooth to be turned on inorder to track your Trackers. Please turn it on in Settings.")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setContentInfo("Info");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, mBuilder.build());
    }

    public void showNotificationForLost(Leash leash) {
        Intent notificationIntent = new Intent(this, LeashWorld.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // The string resource holds the placeholder LEASHNAME, which is replaced by the quoted
        // name; a leash named Keys gives "Keys" in the text.
        String message = getString(R.string.found_notification);
        String leashName = "\"" + leash.getName() + "\"";
        message = message.replace("LEASHNAME", leashName);
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setTicker("Sensor Tracker")
                .setContentTitle("Sensor Tracker")
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setContentInfo("Info");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, mBuilder.build());
    }

    public void showNotificationForAlert(Leash leash) {
        Intent notificationIntent = new Intent(this, LeashWorld.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // The alert plays a packaged raw sound through an android.resource URI; the defaults leave
        // out DEFAULT_SOUND so the device's default sound does not take its place.
        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
        String message = getString(R.string.alert_notification);
        String leashName = "\"" + leash.getName() + "\"";
        message = message.replace("LEASHNAME", leashName);
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setTicker("Sensor Tracker")
                .setContentTitle("Alert")
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(notification)
                .setContentIntent(contentIntent)
                .setContentInfo("Info");
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, mBuilder.build());
    }

    //Notification BroadcastReceivers
    private void broadcastIntentForLost(String deviceAdress) {
        // Every alert broadcast uses one action and tells its kind by the type extra; here the
        // extra data is the tag id received from handleNotification.
        final Intent intent = new Intent(APPLICATION_SHOW_ALERT);
        intent.putExtra(APPLICATION_EXTRA_DATA, deviceAdress);
        intent.putExtra(APPLICATION_ALERT_TYPE, APPLICATION_ALERT_TYPE_LOST);
        sendBroadcast(intent);
    }

    /**
     * Registration carries no extra data, only the type.
     */
    private void broadcastIntentForRegistration() {
        final Intent intent = new Intent(APPLICATION_SHOW_ALERT);
        intent.putExtra(APPLICATION_ALERT_TYPE, APPLICATION_ALERT_TYPE_REGISTRATION);
        sendBroadcast(intent);
    }

    /**
     * Reverify, grace-expired and activated alerts all pass the notification body text as extra
     * data.
     */
    private void broadcastIntentForReverify(String content) {
        final Intent intent = new Intent(APPLICATION_SHOW_ALERT);
        intent.putExtra(APPLICATION_EXTRA_DATA, content);
        intent.putExtra(APPLICATION_ALERT_TYPE, APPLICATION_ALERT_TYPE_REVERIFY);
        sendBroadcast(intent);
    }

    private void broadcastIntentForGraceExpired(String content) {
        final Intent intent = new Intent(APPLICATION_SHOW_ALERT);
        intent.putExtra(APPLICATION_EXTRA_DATA, content);
        intent.putExtra(APPLICATION_ALERT_TYPE, APPLICATION_ALERT_TYPE_GRACE_EXPIRED);
        sendBroadcast(intent);
    }

    private void broadcastIntentForActivated(String content) {
        final Intent intent = new Intent(APPLICATION_SHOW_ALERT);
        intent.putExtra(APPLICATION_EXTRA_DATA, content);
        intent.putExtra(APPLICATION_ALERT_TYPE, APPLICATION_ALERT_TYPE_ACTIVATED);
        sendBroadcast(intent);
    }

    /**
     * Sent after the login details are committed.
     */
    private void broadcastForLogin() {
        final Intent intent = new Intent(APPLICATION_LOGIN);
        sendBroadcast(intent);
    }

    //BLUETOOTH SCAN AFTER BLUETOOTH ON
    private final BroadcastReceiver bluetoothAdapterReceiver = new BroadcastReceiver() {
        // Watches the adapter state: turning off shows the Bluetooth notification, turning on
        // starts a scan later and reconnects owned leashes.
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default means a broadcast without the state extra matches neither branch.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    showNotificationForBluetooth();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    // The handler is bound to the main looper because onReceive runs on the main
                    // thread.
                    Handler mHandler = new Handler();
                    //Make sure that all other ids are remveoved
                    mHandler.removeCallbacksAndMessages(null);
                    // The scan starts 3000 ms after the adapter reports on, and only if the
                    // service is set by then.
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override public void run()
                        {
                            // connectAllMyLeash below runs at once, not after the delay, so
                            // connections are requested before this scan starts.
                            if (bluetoothService != null) {
                                bluetoothService.startScan();
                            }
                        }
                    }, 3000);
                    //After turning Bluetooth ON connect all the devices
                    connectAllMyLeash();
                }
            }
        }
    };

}
