package client.leash.myleash.com.leash;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;
import client.leash.myleash.com.leash.location.LeashLocationManager;
import client.leash.myleash.com.leash.network.NetworkManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import server.TagServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: the app as Android starts it, the server stand-in on the
 * port of server_url, the Bluetooth service bound the way the system binds it, and a fresh start
 * of the app's singletons for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricHost {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret";
    protected static TagServer server;
    protected AppContext app;
    protected DatabaseManager database;

    @BeforeClass
    public static void startServer() throws Exception {
        // The account line joins email, password, name and surname with colons; the name and
        // surname are what the home screen shows.
        server = TagServer.start(18080, EMAIL + ":" + PASSWORD + ":Ann:Smith");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        database = DatabaseManager.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Enabled before each test so the app sees Bluetooth on.
        bluetoothAdapter().setEnabled(true);
    }

    @After
    public void resetSingletons() {
        // The singletons hold on to one test's app, so the database is closed and each ourInstance
        // is cleared. The next getInstance then builds a new one on the next test's app.
        database.close();
        for (Class<?> c : new Class<?>[] {DatabaseManager.class, NetworkManager.class, LeashLocationManager.class, Helper.class}) {
            ReflectionHelpers.setStaticField(c, "ourInstance", null);
        }
    }

    protected static final String TAG_MAC = "AA:BB:CC:DD:EE:01";

    protected static BluetoothDevice device(String mac, String name) {
        // A shadow device with the given address and advertised name, handed to scan callbacks as
        // if it had been seen.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    protected Leash myTag(boolean alert, boolean lost) {
        // An own tag of type 1, named Keys, at latitude 48.1 and longitude 11.5. The MAC without
        // colons is the fourth argument, and a 40×30 photo is saved under that same string.
        Leash leash = new Leash("Keys", TAG_MAC, 0, "AABBCCDDEE01", "my keys", 48.1, 11.5, 1);
        leash.setAlert(alert);
        leash.setLost(lost);
        database.addMyLeash(leash);
        Helper.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "AABBCCDDEE01");
        return leash;
    }

    protected BluetoothGatt connect(BluetoothLeService service, String mac) {
        // Idling after the reported connection lets the service's callbacks, posted to the main
        // looper, run before the caller checks anything.
        service.connect(mac);
        BluetoothGatt gatt = service.getBluetoothGatt(mac);
        shadowOf(gatt).notifyConnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** Creates the Bluetooth service and hands its binder to every bindService of the app. */
    protected BluetoothLeService bindBluetoothService() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Screens and the test then act on the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    protected ShadowBluetoothAdapter bluetoothAdapter() {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    /** Runs the main looper until the condition holds, as answers of the server come back. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is ten seconds of real time. Each pass idles the looper to deliver answers,
        // then sleeps 10 ms so the server and network threads can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs in through LoginActivity against the server stand-in; gives the screen it opens. */
    protected Intent logIn() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((android.widget.TextView) login.findViewById(R.id.emailTextView)).setText(EMAIL);
        ((android.widget.TextView) login.findViewById(R.id.passwordTextView)).setText(PASSWORD);
        login.loginTapped(null);
        // The answer comes back on another thread, so the looper is pumped until the app reports
        // being logged in.
        waitFor(() -> app.isLoggedIn());
        return shadowOf(app).getNextStartedActivity();
    }

    /** Delivers a push message the way the messaging service gets it. */
    protected void push(String... keysAndValues) {
        Intent intent = new Intent(app, AppMessagingService.class);
        // Arguments go in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(AppMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String started(Intent intent) {
        // Gives the short class name, for example ".LeashList" for a screen in the app's package.
        // It gives null when nothing was started, which then fails the caller's assertEquals.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }
}
