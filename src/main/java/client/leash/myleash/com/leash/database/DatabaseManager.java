/*
 * Stores tag records in one SQLite table keyed by MAC address and converts them to and from Leash
 * objects. getInstance hands out a single shared helper for the process. onCreate builds the
 * table, and any schema version change drops it and rebuilds it empty. The insert and update
 * methods copy Leash fields into ContentValues, using the Leash *Int getters to turn nullable
 * Boolean flags into 0 or 1. Each read method runs a query and passes every row through
 * getLeashFromCursor, which reverses that mapping and attaches the shared appContext field. That
 * field should be set before reading rows whose Bluetooth lookups will be used.
 */
package client.leash.myleash.com.leash.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import client.leash.myleash.com.leash.AppContext;
import client.leash.myleash.com.leash.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DatabaseManager extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Leash.db";

    public static final String LEASH_TABLE_NAME = "leash";
    public static final String LEASH_COLUMN_ID = "id";
    public static final String LEASH_COLUMN_NAME = "name";
    public static final String LEASH_COLUMN_MACADDRESS = "macaddress";
    public static final String LEASH_COLUMN_LAT = "latitude";
    public static final String LEASH_COLUMN_LONG = "longitude";
    public static final String LEASH_COLUMN_BATTERY = "battery";
    public static final String LEASH_COLUMN_DESCRIPTION = "description";
    public static final String LEASH_COLUMN_ADDRESS = "address";
    public static final String LEASH_COLUMN_TYPE = "type";
    public static final String LEASH_COLUMN_UPLOADED = "uploaded";
    public static final String LEASH_COLUMN_DATE = "date";
    public static final String LEASH_COLUMN_LOST = "lost";
    public static final String LEASH_COLUMN_ALERT = "alert";
    public static final String LEASH_COLUMN_PHOTO = "photo";
    public static final String LEASH_COLUMN_UPDATED_LOCATION = "location_update";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Created lazily by getInstance and reused for the rest of the process.
     */
    private static DatabaseManager ourInstance = null;
    /**
     * Copied into every Leash built by getLeashFromCursor, so rows read while this is null carry a
     * null context.
     */
    public AppContext appContext;
    private HashMap hashMap;

    private DatabaseManager(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The context passed on the first call is the one the helper keeps. Context arguments on later
     * calls are ignored because the existing instance is returned.
     */
    public static DatabaseManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new DatabaseManager(context);
        }
        return ourInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is an integer primary key that no insert supplies, so SQLite assigns it.
        // Flags are stored as integers defaulting to 0, and macaddress has no unique constraint.
        String CREATE_LEASH_TABLE = "CREATE TABLE " +
                LEASH_TABLE_NAME + "(" +
                LEASH_COLUMN_ID + " integer primary key, " +
                LEASH_COLUMN_NAME + " text," +
                LEASH_COLUMN_MACADDRESS + " text," +
                LEASH_COLUMN_BATTERY + " integer NOT NULL  DEFAULT 0," +
                LEASH_COLUMN_ADDRESS + " text," +
                LEASH_COLUMN_PHOTO + " text, " +
                LEASH_COLUMN_DESCRIPTION + " text," +
                LEASH_COLUMN_DATE + " text," +
                LEASH_COLUMN_LOST + " integer NOT NULL  DEFAULT 0," +
                LEASH_COLUMN_ALERT + " integer NOT NULL  DEFAULT 0," +
                LEASH_COLUMN_UPLOADED + " integer NOT NULL  DEFAULT 0," +
                LEASH_COLUMN_UPDATED_LOCATION + " integer NOT NULL  DEFAULT 0," +
                LEASH_COLUMN_TYPE + " integer," +
                LEASH_COLUMN_LAT + " double," +
                LEASH_COLUMN_LONG + " double)";

        Log.d("--------- Creating DB: ", "---------------");
        db.execSQL(CREATE_LEASH_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs for any version change, whatever oldVersion is, so the table is rebuilt empty
        // rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS leash");
        onCreate(db);
   }

    /**
     * Inserts a new row without a date or address, unlike addLeash, which stamps the date. Calling
     * it twice with the same MAC creates two rows. It returns true whatever insert reports.
     */
    public boolean addMyLeash(Leash leash) {
        SQLiteDatabase db = this.getWritableDatabase();


        ContentValues contentValues = new ContentValues();
        contentValues.put(LEASH_COLUMN_NAME, leash.getName());
        contentValues.put(LEASH_COLUMN_DESCRIPTION, leash.getDescription());
        contentValues.put(LEASH_COLUMN_PHOTO, leash.getPhoto());
        contentValues.put(LEASH_COLUMN_MACADDRESS, leash.getMacaddress());
        contentValues.put(LEASH_COLUMN_BATTERY, leash.getBattery());
        contentValues.put(LEASH_COLUMN_LAT, leash.getLatitude());
        contentValues.put(LEASH_COLUMN_LONG, leash.getLongitude());
        contentValues.put(LEASH_COLUMN_TYPE, leash.getType());
        contentValues.put(LEASH_COLUMN_LOST, leash.getLostInt());
        contentValues.put(LEASH_COLUMN_ALERT, leash.getAlertInt());
        contentValues.put(LEASH_COLUMN_UPLOADED, leash.getUploadedInt());
        contentValues.put(LEASH_COLUMN_UPDATED_LOCATION, leash.getUpdatedLocationInt());


        db.insert(LEASH_TABLE_NAME, null, contentValues);

        return true;
    }


    /**
     * Same insert as addMyLeash, but the date column is set to the current time formatted by
     * Helper.stringFromDate. The address column is not written here.
     */
    public boolean addLeash(Leash leash) {
        SQLiteDatabase db = this.getWritableDatabase();


        ContentValues contentValues = new ContentValues();
        contentValues.put(LEASH_COLUMN_NAME, leash.getName());
        contentValues.put(LEASH_COLUMN_DESCRIPTION, leash.getDescription());
        contentValues.put(LEASH_COLUMN_PHOTO, leash.getPhoto());
        contentValues.put(LEASH_COLUMN_MACADDRESS, leash.getMacaddress());
        contentValues.put(LEASH_COLUMN_BATTERY, leash.getBattery());
        contentValues.put(LEASH_COLUMN_LAT, leash.getLatitude());
        contentValues.put(LEASH_COLUMN_LONG, leash.getLongitude());
        contentValues.put(LEASH_COLUMN_TYPE, leash.getType());
        contentValues.put(LEASH_COLUMN_LOST, leash.getLostInt());
        contentValues.put(LEASH_COLUMN_ALERT, leash.getAlertInt());
        contentValues.put(LEASH_COLUMN_DATE, Helper.stringFromDate(new Date()));
        contentValues.put(LEASH_COLUMN_UPLOADED, leash.getUploadedInt());
        contentValues.put(LEASH_COLUMN_UPDATED_LOCATION, leash.getUpdatedLocationInt());


        db.insert(LEASH_TABLE_NAME, null, contentValues);

        return true;
    }

    /**
     * Every matching row is read and the last one wins, so with duplicate MACs the final row in
     * cursor order is returned. With no match the result is null. A null macAddress becomes the
     * text "null" through String.valueOf(Object).
     */
    public Leash getLeash(String macAddress) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from leash where macaddress = ?", new String[]{String.valueOf(macAddress)});
                Leash leash = null;
        if (res.moveToFirst())
         {
            do {
                leash = getLeashFromCursor(res);

            } while (res.moveToNext());
        }
        res.close();
        return leash;
    }



    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, LEASH_TABLE_NAME);
        return numRows;
    }

    /**
     * Rows are matched by MAC address, so every duplicate row for that MAC gets the same values.
     * The id column is never written. This is the only write that stores address.
     */
    public boolean updateLeash(Leash leash) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(LEASH_COLUMN_NAME, leash.getName());
        contentValues.put(LEASH_COLUMN_DESCRIPTION, leash.getDescription());
        contentValues.put(LEASH_COLUMN_PHOTO, leash.getPhoto());
        contentValues.put(LEASH_COLUMN_MACADDRESS, leash.getMacaddress());
        contentValues.put(LEASH_COLUMN_BATTERY, leash.getBattery());
        contentValues.put(LEASH_COLUMN_ADDRESS, leash.getAddress());
        contentValues.put(LEASH_COLUMN_LAT, leash.getLatitude());
        contentValues.put(LEASH_COLUMN_LONG, leash.getLongitude());
        contentValues.put(LEASH_COLUMN_TYPE, leash.getType());
        contentValues.put(LEASH_COLUMN_LOST, leash.getLostInt());
        contentValues.put(LEASH_COLUMN_ALERT, leash.getAlertInt());
        // A null date leaves the stored date untouched instead of clearing it.
        if(leash.getDate() !=null)
        {
            contentValues.put(LEASH_COLUMN_DATE, Helper.stringFromDate(leash.getDate()));
        }
        contentValues.put(LEASH_COLUMN_UPLOADED, leash.getUploadedInt());
        contentValues.put(LEASH_COLUMN_UPDATED_LOCATION, leash.getUpdatedLocationInt());
        db.update(LEASH_TABLE_NAME, contentValues, "macaddress = ? ", new String[]{leash.getMacaddress()});
        return true;
    }


    /**
     * Removes every row but keeps the table.
     */
    public void deleteAll() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LEASH_TABLE_NAME, null, null);

    }

    /**
     * Returns how many rows were removed, which is 0 when the MAC is not stored.
     */
    public Integer deleteLeash(String macAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(LEASH_TABLE_NAME,
                "macaddress = ? ",
                new String[]{macAddress});
    }

    public ArrayList<Leash> getAllLeash() {
        ArrayList<Leash> array_list = new ArrayList<Leash>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery("select * from leash", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            Leash leash = getLeashFromCursor(res);
            array_list.add(leash);

            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    public ArrayList<Leash> getAllLeashByType(int type) {
        ArrayList<Leash> array_list = new ArrayList<Leash>();
        SQLiteDatabase db = this.getReadableDatabase();

        // The int is concatenated straight into the SQL. For example, type 2 gives "select * from
        // leash where type = 2".
        Cursor res = db.rawQuery("select * from leash where type = " + type, null);
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            Leash leash = getLeashFromCursor(res);
            array_list.add(leash);

            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    public ArrayList<Leash> getLeashNotUploaded() {
        ArrayList<Leash> array_list = new ArrayList<Leash>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Matches rows stored with uploaded 0, which is what getUploadedInt writes for both false
        // and null.
        Cursor res = db.rawQuery("select * from leash where uploaded = 0", null);
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            Leash leash = getLeashFromCursor(res);
            array_list.add(leash);

            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    /**
     * Reads the row the cursor currently points at without moving it. Columns are looked up by
     * name, so their order in the table does not matter.
     */
    private Leash getLeashFromCursor(Cursor res) {
        Leash leash = new Leash();
        leash.setId(res.getInt(res.getColumnIndex(LEASH_COLUMN_ID)));
        leash.setName(res.getString(res.getColumnIndex(LEASH_COLUMN_NAME)));
        leash.setPhoto(res.getString(res.getColumnIndex(LEASH_COLUMN_PHOTO)));
        leash.setDescription(res.getString(res.getColumnIndex(LEASH_COLUMN_DESCRIPTION)));
        leash.setMacaddress(res.getString(res.getColumnIndex(LEASH_COLUMN_MACADDRESS)));
        leash.setBattery(res.getInt(res.getColumnIndex(LEASH_COLUMN_BATTERY)));
        leash.setAddress(res.getString(res.getColumnIndex(LEASH_COLUMN_ADDRESS)));
        leash.appContext = appContext;
        // The stored double is read as text and parsed back. A NULL column skips the setter and
        // leaves latitude null rather than 0.
        String latString = res.getString(res.getColumnIndex(LEASH_COLUMN_LAT));
        if (latString != null) {
            double lat = Double.parseDouble(latString);
            leash.setLatitude(lat);
        }
        String longString = res.getString(res.getColumnIndex(LEASH_COLUMN_LONG));
        if (longString != null) {
            double longitude = Double.parseDouble(longString);
            leash.setLongitude(longitude);
        }

        // Only a stored 1 counts as true. Any other number gives false, matching the 0 or 1
        // written by getLostInt.
        Integer lostInt = res.getInt(res.getColumnIndex(LEASH_COLUMN_LOST));
        if (lostInt == 1) {
            leash.setLost(true);
        } else {
            leash.setLost(false);
        }

        Integer alertInt = res.getInt(res.getColumnIndex(LEASH_COLUMN_ALERT));
        if (alertInt == 1) {
            leash.setAlert(true);
        } else {
            leash.setAlert(false);
        }


        if (res.getInt(res.getColumnIndex(LEASH_COLUMN_UPDATED_LOCATION)) == 1) {
            leash.setUpdatedLocation(true);
        } else {
            leash.setUpdatedLocation(false);
        }

        if (res.getInt(res.getColumnIndex(LEASH_COLUMN_UPLOADED)) == 1) {
            leash.setUploaded(true);
        } else {
            leash.setUploaded(false);
        }

        // A NULL date leaves the Leash date null. Non-null text is parsed by
        // Helper.dateFromString, the counterpart of the formatter used on insert.
        String dateString = res.getString(res.getColumnIndex(LEASH_COLUMN_DATE));
        if (dateString != null) {
            leash.setDate(Helper.dateFromString(dateString));
        }

        leash.setType(res.getInt(res.getColumnIndex(LEASH_COLUMN_TYPE)));
        return leash;
    }

}
