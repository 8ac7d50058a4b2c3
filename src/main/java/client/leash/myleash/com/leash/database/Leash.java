/*
 * Holds one tag's data in memory: the columns DatabaseManager stores, plus a Bluetooth device and
 * GATT handle that are never stored. The flags are nullable Booleans, and the *Int getters
 * collapse null and false to 0 for the database. getStatusCode derives a status from the lost flag
 * and the type. Connection state is looked up through appContext by MAC address, so appContext
 * must be set before calling getGatt or isConnected.
 */
package client.leash.myleash.com.leash.database;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import client.leash.myleash.com.leash.AppContext;
import client.leash.myleash.com.leash.Helper;

import java.util.Date;

public class Leash {

    /**
     * Dereferenced by getGatt and isConnected. DatabaseManager fills it on read, and objects built
     * with a constructor leave it null.
     */
    public AppContext appContext;
    // Bluetooth MAC address of the device.
    private String macaddress;
    /**
     * Separate from macaddress. Only updateLeash stores it.
     */
    private String address;
    private String name;
    private int battery;
    /**
     * Assigned by SQLite and filled only when read back, so it stays 0 on objects built in memory.
     */
    private int id;
    private String photo;
    private String description;
    private Boolean alert;
    private Date date;
    private Boolean uploaded;
    private Boolean lost;
    private Boolean updatedLocation;
    /**
     * The device and gatt fields are runtime Bluetooth handles that are never written to the
     * database.
     */
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private Double latitude;
    private Double longitude;
    /**
     * Holds one of the LEASH_TYPE constants. DatabaseManager.getAllLeashByType filters on it.
     */
    private int type;
    private Boolean addressType;

    public static final int LEASH_TYPE_MINE = 1;
    public static final int LEASH_TYPE_OTHER = 2;
    public static final int LEASH_TYPE_DELETED = 3;
	
	
    
    public final static int TAG_STATUS_CODE_ACTIVE = 1;
    public final static int TAG_STATUS_CODE_DISABLED = 2;
    public final static int TAG_STATUS_CODE_FIND = 3;

    public Leash() {
    }

    /**
     * The flag fields stay null here, and the *Int getters store them as 0.
     */
    public Leash(String name, String macaddress, int battery, String photo, String description, Double latitude, Double longitude, int type) {
        this.name = name;
        this.macaddress = macaddress;
        this.battery = battery;
        this.photo = photo;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    /**
     * The gatt given here is replaced by the next getGatt call whenever appContext knows a GATT
     * for this MAC.
     */
    public Leash(String name, String macaddress, int battery, BluetoothDevice device, BluetoothGatt gatt, String photo, String description, Double latitude, Double longitude , int type) {
        this.name = name;
        this.macaddress = macaddress;
        this.battery = battery;
        this.device = device;
        this.gatt = gatt;
        this.photo = photo;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Lost outranks type, so a deleted tag that is also lost still reports FIND. A null lost flag
     * counts as false, as in getLostInt.
     */
    public int getStatusCode() {
    	if (getLostInt() == 1) {
    		return TAG_STATUS_CODE_FIND;
    	}
    	
    	if (getType() == LEASH_TYPE_DELETED) {
    		return TAG_STATUS_CODE_DISABLED;
    	}    
		return TAG_STATUS_CODE_ACTIVE;    	
    }

    public String getMacaddress() {
        return macaddress;
    }
    
    /**
     * Appends the suffix "LEASH" to the flattened form returned by Helper.flattenMACAddress.
     */
    public String getFlatMacaddress() {
        String flatMacAddress = Helper.flattenMACAddress(macaddress);
        return flatMacAddress +"LEASH";
    }

    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }



    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Refreshes gatt and device through getGatt first, then returns false when no GATT is known
     * for this MAC and otherwise asks appContext.
     */
    public boolean isConnected() {
        gatt = getGatt();
        return (gatt != null) && appContext.isConnected(gatt, device );
    }

    public BluetoothDevice getDevice() {
       return device;

    }

    /**
     * Also overwrites macaddress with the device's own address so the two stay consistent.
     */
    public void setDevice(BluetoothDevice device) {
        this.setMacaddress(device.getAddress());
        this.device = device;

    }

    /**
     * Looks up the GATT by MAC each time. On a hit it caches both the handle and its device. On a
     * miss it returns null but leaves the previous gatt field as it was.
     */
    public BluetoothGatt getGatt() {


        BluetoothGatt fetchGatt = appContext.getBlueToothGatt(getMacaddress());
        if (fetchGatt != null) {
            this.device = fetchGatt.getDevice();
            gatt = fetchGatt;
        }
        return fetchGatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded ) {
        this.uploaded = uploaded;
    }

    /**
     * Both null and false give 0. For example, a freshly constructed Leash reports 0.
     */
    public int getUploadedInt() {
        return uploaded != null && uploaded == true ? 1 : 0;
    }


    public Boolean getUpdatedLocation() {

        return updatedLocation;
    }

    public void setUpdatedLocation(Boolean updatedLocation) {
        this.updatedLocation = updatedLocation;
    }


    public int getUpdatedLocationInt() {
        return updatedLocation != null && updatedLocation == true ? 1 : 0;
    }

    public Boolean getLost() {
        return lost;
    }

    public void setLost(Boolean lost) {
        this.lost = lost;
    }

    public int getLostInt() {
        return lost != null && lost == true ? 1 : 0;
    }

    public Boolean getAlert() {
        return alert;
    }

    public void setAlert(Boolean alert) {
        this.alert = alert;
    }

    public int getAlertInt() {
        return alert != null && alert == true ? 1 : 0;
    }



    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }



    /**
     * Only id, name and description are included.
     */
    @Override
    public String toString() {
        return "Leash [id=" + id + ", name=" + name + ", description="
                + description + "]";
    }
    

}
