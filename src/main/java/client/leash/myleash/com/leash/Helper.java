package client.leash.myleash.com.leash;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import client.leash.myleash.com.leash.database.Leash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared conversions (MAC address and tag id, dates, coordinates, signal strength), the intent
 * filters of the app's broadcasts, and the photos kept in the app's files.
 */
public class Helper {
    private static final String TAG = Helper.class.getSimpleName();
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String SHORT_DATE_FORMAT = "dd MMM HH:mm";
    private static final String TAG_ID_SUFFIX = "LEASH";
    private static Helper ourInstance = null;
    private static Context context;

    private Helper(Context context) {
        Helper.context = context.getApplicationContext();
    }

    public static Helper getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new Helper(context);
        }
        return ourInstance;
    }

    //INTENT FILTERS
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_LEASH_SCANNED");
        intentFilter.addAction("ACTION_OTHER_SCANNED");
        intentFilter.addAction("BlUETOOTH_START_SCAN");
        intentFilter.addAction("BlUETOOTH_STOP_SCAN");
        intentFilter.addAction("EXTRA_DATA_DEVICE_READ_RSSI");
        return intentFilter;
    }

    public static IntentFilter makeBluetoothAdapterFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    public static IntentFilter makeApplicationIntentFilter() {
        return new IntentFilter(AppContext.APPLICATION_SHOW_ALERT);
    }

    //MAC ADDRESS
    public static String flattenMACAddress(String macAddress) {
        return macAddress.replace(":", "");
    }

    /**
     * "AABBCCDDEEFFLEASH" gives "AA:BB:CC:DD:EE:FF"; anything that is not a tag id gives "".
     */
    public static String MacAddressFromTagId(String tagId) {
        if (tagId == null || !tagId.matches("[0-9A-Fa-f]{12}" + TAG_ID_SUFFIX)) {
            return "";
        }
        StringBuilder macAddress = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                macAddress.append(':');
            }
            macAddress.append(tagId.substring(i, i + 2).toUpperCase(Locale.US));
        }
        return macAddress.toString();
    }

    //DATES
    public static String stringFromDate(Date date) {
        return format(DATE_FORMAT, date);
    }

    public static Date dateFromString(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Unreadable date " + dateString);
            return null;
        }
    }

    public static String formattedDate(Date date) {
        return format(SERVER_DATE_FORMAT, date);
    }

    public static String shortStringFromDate(Date date) {
        String dateString = format(SHORT_DATE_FORMAT, date);
        return dateString == null ? "" : dateString;
    }

    private static String format(String pattern, Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    //LOCATION AND SIGNAL
    public static String getMapCoordinates(Leash leash) {
        if (leash.getLatitude() == null || leash.getLongitude() == null) {
            return "";
        }
        return String.format(Locale.US, "%.5f, %.5f", leash.getLatitude(), leash.getLongitude());
    }

    /**
     * -100 dBm or weaker is 0%, -40 dBm or stronger is 100%, linear in between.
     */
    public static float RSSIinPercent(int rssi) {
        float percent = (rssi + 100) * 100f / 60f;
        return Math.max(0f, Math.min(100f, percent));
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    //IMAGES
    public static Bitmap loadImage(String name) {
        if (name == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static boolean saveImage(Bitmap image, String name) {
        try {
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not save image " + name, e);
            return false;
        }
    }

    public static Bitmap cropToSquare(Bitmap image) {
        if (image == null) {
            return null;
        }
        int size = Math.min(image.getWidth(), image.getHeight());
        return Bitmap.createBitmap(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
    }
}
