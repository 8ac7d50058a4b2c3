/*
 * Shows one leash taken from appContext.detailLeash: its photo, last known position on a map,
 * battery level, signal strength as an animated ring, and lost state. onCreate binds
 * BluetoothLeService. Once the service is bound, connectMyLeash either starts a connection or, if
 * the leash is already connected, starts RSSI polling and a battery read. After that, GATT
 * broadcasts drive the screen: services discovered leads to handleConnected, a disconnect leads to
 * handleDisconnected and a repeating search animation that ends in the out-of-range dialog, and
 * RSSI reads become a smoothed percentage. Addresses are resolved by FetchAddressIntentService and
 * come back through AddressResultReceiver, which stores them and redraws the map. Two main-thread
 * Handlers carry the repeating RSSI and search runnables, and onDestroy stops both.
 */
package client.leash.myleash.com.leash;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;
import client.leash.myleash.com.leash.location.FetchAddressIntentService;
import client.leash.myleash.com.leash.location.LeashLocationManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity implements OnMapReadyCallback
    {

        // **** Server control ****

        private SupportMapFragment mapFragment;

        // **** Bluetooth **** //

        private BluetoothLeService bluetoothService;
        /**
         * readRssiRunnable reposts itself on this handler every rssiInterval (500 ms) until
         * stopReadRSSI removes it.
         */
        private Handler rssiRepeatHandler;

        /**
         * Both values are in milliseconds. searchRunnable adds searchInterval per tick, so
         * searching gives up after 11 ticks (33000 > 30000), about 33 s.
         */
        int SEARCH_TIMER = 30000;
        int PROGRESS_TIMER = 3000;

        private int rssiInterval = 500;
        private int searchInterval = 3000;
        /**
         * Counts the milliseconds searched so far. It is reset to 0 each time a search starts and
         * compared with SEARCH_TIMER after each tick.
         */
        private int searchCount = 0;
        /**
         * Set while a search chain is scheduled, so that a second call to
         * setupSearchingTimer(true) does not start a parallel chain.
         */
        private Boolean searchBool = false;

        private Handler searchHandler;

        // **** Local Objects **** //

        private AppContext appContext;
        private DatabaseManager databaseManager;

        /**
         * Holds the most recent RSSI percentages, at most averageItemCount of them, for smoothing
         * in averagePercent.
         */
        private ArrayList<Float> averageArray;
        private int averageItemCount;

        // **** For Location ****

        private AddressResultReceiver mResultReceiver;
        /**
         * Replaced in onStart from appContext and in handleConnected from the database, so every
         * method reads whichever object was assigned last.
         */
        public Leash leash;

        // **** UI Controls ****
        public ImageView imageView;
        public CircularProgressBar circularProgressBar;

        private TextView progressPercent;
        private TextView batteryLevel;
        private Button buzzerButton;
        private Button ledButton;
        public  ImageView lostImage;
        private Button lostButton;

        public GoogleMap localMap;


        @Override
        protected void onCreate(Bundle savedInstanceState)
            {

            super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_detail);

            appContext = (AppContext)getApplication();
            databaseManager = DatabaseManager.getInstance(this);
            imageView = (ImageView)findViewById (R.id.detailImageView);
            circularProgressBar = (CircularProgressBar)findViewById (R.id.circularProgressBar);
            progressPercent = (TextView) findViewById(R.id.progressPercent);
            batteryLevel = (TextView) findViewById( R.id.batteryLevel );
            buzzerButton = (Button) findViewById( R.id.buzzerButton );
            ledButton = (Button) findViewById( R.id.ledButton );
            lostImage = (ImageView) findViewById (R.id.lostImage);
            lostButton = (Button) findViewById( R.id.lostButton );

            // detailLeash is dereferenced at once, so it must be set before this activity starts.
            leash = appContext.detailLeash;
            setTitle(leash.getName());

            // getMapAsync calls onMapReady later, which draws the map for the first time.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.detailMap);
            mapFragment.getMapAsync(this);

            mResultReceiver = new AddressResultReceiver(new Handler());

            averageArray = new ArrayList<Float>();
            averageItemCount = 3;


            // BIND_AUTO_CREATE creates the service if needed. The Bluetooth work starts only in
            // onServiceConnected, because bluetoothService is null until then.
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            rssiRepeatHandler = new Handler();
            searchHandler = new Handler();

            // Registered in onCreate and removed in onDestroy, so GATT updates also reach the
            // activity while it is stopped.
            registerReceiver(mGattUpdateReceiver, Helper.makeGattUpdateIntentFilter());
            getAddress();

            // Picks the starting state: if connected, the ring gets the connected style and the
            // controls are shown; if marked lost, the active lost icon and the lost panel are
            // shown; otherwise the search animation starts.
            if (leash.isConnected()) {
                setupCircularProgressBar(true);
                showConnected(true);
            } else{
               if (leash.getLost()) {
                    Drawable drawable = ResourcesCompat.getDrawable (getResources(), R.drawable.lost_icon_active, null);
                    lostImage.setImageDrawable(drawable);

                    showCantFind(true);

                } else {
                    setupSearchingTimer(true);
                }
            }

            }

        @Override
        public void onStart() {
            super.onStart();

            // The leash is re-read on every start, so a leash object replaced in appContext while
            // this activity was stopped is the one shown. The dark filter uses alpha 170 of 255.
            leash = appContext.detailLeash;
            setTitle(leash.getName());

            String imageName = leash.getPhoto();
            Bitmap image = Helper.loadImage( imageName );
            imageView.setImageBitmap(image);
            imageView.setColorFilter(Color.argb(170, 0, 0, 0));

            // localMap is null until onMapReady runs; that callback handles the first drawing.
            if (localMap != null) {
                setMap(localMap);
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_leash_details, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // Handle item selection
            switch (item.getItemId())
            {
                case R.id.action_edit:

                    Intent intent = new Intent(this, EditLeashDetailActivity.class);
                    startActivity(intent);
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public void onDestroy()
            {
            super.onDestroy();
                // Stops the RSSI reposting before unbinding, then cancels any pending search tick,
                // so neither runnable fires after destruction.
                unregisterReceiver(mGattUpdateReceiver);
                stopReadRSSI();
            unbindService(mServiceConnection);
            setupSearchingTimer(false);
            }

        // **** MAp Methods **** //

        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            // The map is kept so that onStart and later address results can redraw it.
            localMap = googleMap;
            setMap(googleMap);
        }

        // **** Location Methods **** //

        private void getAddress(){
            // Stored coordinates are used first. Otherwise the device's last location is used, and
            // only while the leash is connected. If neither is available, no lookup starts.
            Location location = new Location("");
            if (leash.getLatitude() != null && leash.getLongitude() != null) {
                location.setLatitude(leash.getLatitude());
                location.setLongitude(leash.getLongitude());
                startAddressIntent(leash.getMacaddress(), location);
            } else {
                if (leash.isConnected()) {

                    LeashLocationManager locationManager = LeashLocationManager.getInstance(getApplicationContext());
                    Location mlocation = locationManager.getLastLocation();
                    if (mlocation != null) {
                        location.setLongitude(mlocation.getLongitude());
                        location.setLatitude(mlocation.getLatitude());
                        startAddressIntent(leash.getMacaddress(), location);
                    }
                }
            }
        }
        /**
         * Receiver for data sent from FetchAddressIntentService.
         */
        class AddressResultReceiver extends ResultReceiver {
            public AddressResultReceiver(Handler handler) {
                super(handler);
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                // Only a success result is used; any other code is ignored.
                if (resultCode == FetchAddressIntentService.SUCCESS_RESULT)
                {
                    String macaddress = resultData.getString("android.leash.myleash.com.leash.location.LOCATION_DATA_EXTRA_MAC");
                    // The leash is looked up by the MAC carried in the reply, so the stored row
                    // that gets the address is the one the request was made for. Null means no
                    // such row, and the reply is dropped.
                    Leash leash = databaseManager.getLeash(macaddress);
                    if (leash != null)
                    {
                        String address = resultData.getString("android.leash.myleash.com.leash.location.RESULT_DATA_KEY");
                        leash.setAddress(address);
                        databaseManager.updateLeash(leash);
                        // setMap draws the activity's own leash, which the reply is for.
                        DetailActivity.this.leash.setAddress(address);

                        if (localMap != null)
                        {
                            setMap(localMap);
                        }
                    }
                }
            }
        }

        // **** MY LEASH METHODS **** //

        private final ServiceConnection mServiceConnection = new ServiceConnection()
        {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service)
            {

                // The binder is the service's LocalBinder, which hands back the service instance.
                // Connecting begins only once it is set.
                bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
                connectMyLeash ();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                // bluetoothService stays null until the service is bound again, and startLED,
                // startBuzzer and readRssiRunnable all call through it.
                bluetoothService = null;
            }
        };

        private void startReadRSSI()
            {
                // Calling run directly takes the first reading at once and schedules the next one.
                // The address is refreshed at the same time.
                readRssiRunnable.run();
                getAddress();
            }

        private void stopReadRSSI()
        {
            rssiRepeatHandler.removeCallbacks(readRssiRunnable);
        }

        /**
         * Takes a View so it can act as a click handler; the command goes to the leash's current
         * GATT.
         */
        public void startLED (View view){
            bluetoothService.startLED(leash.getGatt());
        }
        public void startBuzzer (View view){
            bluetoothService.startBuzzer(leash.getGatt());
        }

        private Runnable readRssiRunnable =
            new Runnable()
            {
                @Override
                public void run()
                {
                    // finally schedules the next read even if readRSSI throws, so polling
                    // continues until stopReadRSSI is called.
                    try
                        {
                        bluetoothService.readRSSI(leash.getGatt());
                        }
                    finally
                        {
                        rssiRepeatHandler.postDelayed(readRssiRunnable, rssiInterval);
                        }
                }
            };

        private void connectMyLeash(){
            // When not connected, the result of connect arrives later through mGattUpdateReceiver.
            // A null MAC starts nothing, and any running search keeps going.
            if (! leash.isConnected())
            {
                String macAddress = leash.getMacaddress();
                if (macAddress != null)
                {
                    bluetoothService.connect(macAddress);
                }
            } else {
                startReadRSSI();
                bluetoothService.readBattery(leash.getGatt());

            }
        }

        private void handleConnected(String macAddress) {
            // GATT broadcasts can concern any device; only the one whose MAC matches this leash,
            // ignoring case, is handled.
            if (macAddress.equalsIgnoreCase(leash.getMacaddress())) {
                circularProgressBar.setVisibility(View.VISIBLE);
                progressPercent.setVisibility(View.VISIBLE);
                ledButton.setVisibility(View.VISIBLE);
                buzzerButton.setVisibility(View.VISIBLE);



                // Searching stops first. The leash is then replaced with the database copy before
                // its GATT is used for the RSSI and battery reads.
                setupSearchingTimer(false);
                Leash updatedLeash = databaseManager.getLeash(macAddress);

                leash = updatedLeash;

                getAddress();

                setupCircularProgressBar(true);
                startReadRSSI();
                bluetoothService.readBattery(leash.getGatt());

                showConnected(true);
            }

        }

        private void handleDisconnected (String macAddress){

            if (macAddress.equalsIgnoreCase(leash.getMacaddress())) {
                  ledButton.setVisibility( View.INVISIBLE );
                  buzzerButton.setVisibility( View.INVISIBLE );

                lostImage.setVisibility( View.INVISIBLE );
                lostButton.setVisibility( View.INVISIBLE );



                // The search starts only if the leash object held here already reports itself as
                // disconnected.
                setupSearchingTimer(true);

                progressPercent.setText("Searching");
                getAddress();
                stopReadRSSI();

                setupCircularProgressBar(false);
              showConnected(false);
            }
        }

        private void handleBattery (Integer battery){
            // The battery label shows the level in percent, and the value is stored on the leash.
            String batteryText = battery + "%";
            batteryLevel.setText(batteryText);
            leash.setBattery(battery);

            databaseManager.updateLeash(leash);
        }

        private void handleRSSI (Integer rssi) {

            // The ring is restyled for the connected state on every reading, so it recovers from
            // the searching style as soon as readings arrive.
            setupCircularProgressBar(true);


            float percentCount = Helper.RSSIinPercent(rssi);
            // The raw percentage is smoothed over the last three readings before it is rounded for
            // the label and animated on the ring.
            Float averageValue = averagePercent( percentCount);
            int myValue = Math.round(averageValue);
             String progressText = String.valueOf(myValue);
            progressText = progressText + "%";
            startCircularProgress(averageValue);
            progressPercent.setText(progressText);

        }

        /**
         * Keeps a sliding window of averageItemCount (3) values and averages them with int
         * arithmetic. Example: with 50.7 and 60.2 stored, adding 70.9 gives running sums 50, 110
         * and 180, since each step truncates, and 180 / 3 = 60, so 60.0 is returned. A fourth
         * value pushes out the oldest. The list is never empty at the division, because a value is
         * added first.
         */
        private float averagePercent (Float newValue) {

            averageArray.add(newValue);
            if (averageArray.size() > averageItemCount) {
                averageArray.remove(0);
            }
            int currentValue = 0;
            for (int i = 0; i < averageArray.size(); i++) {
                Float myVal = averageArray.get(i);
                currentValue = (int) (currentValue + myVal);
            }
            return currentValue / averageArray.size();
        }


        private Runnable searchRunnable =
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Each tick animates one sweep and adds searchInterval (3000 ms). The first
                    // tick runs at once, so tick n happens at 3000·(n−1) ms with searchCount =
                    // 3000·n. The check 3000·n > 30000 first holds at n = 11, which stops the
                    // search and shows the alert.
                    try
                        {
                            animateSearching();
                            searchCount = searchCount + searchInterval;
                        }
                    finally
                        {

                        if (searchCount > SEARCH_TIMER) {
                            setupSearchingTimer(false);
                            showCantFindAlert();
                        } else {
                            searchHandler.postDelayed(searchRunnable, searchInterval);
                        }
                        }
                }
            };

        /**
         * true starts a chain only when the leash is disconnected and no chain is running, and the
         * first frame is shown at once. false clears the flag and removes any pending tick.
         */
        private void setupSearchingTimer(Boolean searchingBool){

            if (searchingBool) {
                if (! leash.isConnected()){
                    if (! searchBool) {
                        searchBool = true;
                        searchCount = 0;
                        searchRunnable.run();
                    }
                }
            } else {
                searchBool = false;
                searchHandler.removeCallbacks(searchRunnable);
            }

        }

        private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                final String macAddress = intent.getStringExtra("EXTRA_DATA_DEVICE");

                // A bare connection is ignored. The connected state is handled only after services
                // are discovered, since handleConnected immediately reads battery and RSSI through
                // the GATT.
                if("ACTION_GATT_CONNECTED".equals(action)) {

                }
                else if("ACTION_GATT_DISCONNECTED".equals(action)) {
                    handleDisconnected (macAddress);
                }
                else if("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    handleConnected (macAddress);
                }
                else if("ACTION_DATA_AVAILABLE".equals(action)) {
                    final String characteristicType = intent.getStringExtra("EXTRA_DATA_DEVICE_CHARACTERISTIC_TYPE");
                        // A data broadcast must carry the characteristic type extra, because it is
                        // dereferenced; only the battery type is handled, with 0 as the default
                        // value.
                        if (characteristicType.equalsIgnoreCase("EXTRA_DATA_DEVICE_CHARACTERISTIC_BATTERY")) {
                            final Integer battery = intent.getIntExtra("EXTRA_DATA_DEVICE_CHARACTERISTIC_VALUE", 0);
                            handleBattery (battery);
                        }
                } else if ("EXTRA_DATA_DEVICE_READ_RSSI".equals(action)) {
                    final Integer rssi = intent.getIntExtra("EXTRA_DATA_DEVICE_READ_RSSI", 0);
                    handleRSSI(rssi);

                }
            }
        };

        /**
         * The result goes to mResultReceiver, whose Handler was created on the main thread, so
         * onReceiveResult can touch views. The MAC is sent along so the reply can be matched to
         * its leash.
         */
        private void startAddressIntent (String macAddress, Location location) {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("android.leash.myleash.com.leash.location.RECEIVER", mResultReceiver);
            intent.putExtra("android.leash.myleash.com.leash.location.LOCATION_DATA_EXTRA", location);
            intent.putExtra("android.leash.myleash.com.leash.location.LOCATION_DATA_EXTRA_MAC", macAddress);
            intent.putExtra("android.leash.myleash.com.leash.location.LOCATION_DATA__LOCATION_TYPE", "LONG");
            startService(intent);
        }

        // **** SetupUI **** //
        private void setMap (GoogleMap googleMap) {

            // The snippet shows the resolved address if there is one, and the formatted
            // coordinates otherwise.
            String snippetString = "";
            if (leash.getAddress() == null) {
                snippetString = "Last seen at " + Helper.getMapCoordinates(leash) + " on "
                        + Helper.shortStringFromDate(leash.getDate());
            } else {
                snippetString = "Last seen at " + leash.getAddress() + " on "
                        + Helper.shortStringFromDate(leash.getDate());
            }

            if (leash.getLatitude() != null || leash.getLongitude() != null) {

                // clear removes the previous marker, so each redraw leaves one marker. The camera
                // then moves to it and zooms to level 15, and the info window is opened so the
                // snippet is visible.
                googleMap.clear();
                Marker myMarker = googleMap.addMarker(new MarkerOptions()
                        .snippet(snippetString)
                        .position(new LatLng(leash.getLatitude(), leash.getLongitude()))
                        .title(leash.getName()));

                CameraUpdate current = CameraUpdateFactory
                        .newLatLng(new LatLng(leash.getLatitude(), leash.getLongitude()));
                CameraUpdate zoom = CameraUpdateFactory.
                        zoomTo(15);
                googleMap.moveCamera(current);
                googleMap.animateCamera(zoom);
               myMarker.showInfoWindow();

            }
        }

        private void showNoBluetoothAlert(){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.dialog_message_noBluetooth);
            builder.setMessage(message).setTitle("Bluetooth");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // OK restarts searching, which still begins only if the leash is disconnected
                    // and no search is running.
                    setupSearchingTimer(true);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        private void showNolocationAlert(){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.dialog_message_noBluetooth);
            builder.setMessage(message).setTitle("Bluetooth");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setupSearchingTimer(true);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        private void animateSearching() {

            // The ring is reset to 1 and then animated toward 100 over PROGRESS_TIMER (3000 ms),
            // the same length as searchInterval, so each tick plays one sweep.
            circularProgressBar.setProgress(1);
            setupCircularProgressBar(false);
            startCircularProgress(100);

        }

        private void showCantFindAlert(){
            // The dialog appears only if the leash is still disconnected. YES restarts searching,
            // and NO shows the lost panel in its "REPORT LOST" state.
            if (!leash.isConnected()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = getString(R.string.dialog_message_lost) + " \"" + leash.getName() + "\"";
                builder.setMessage(message).setTitle("Out of range");

                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setupSearchingTimer(true);
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        showCantFind(false);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        private  void showReportLostAlert(){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.dialog_message_report_lost);
            String leashName = "\"" + leash.getName() + "\"";
            // The LEASHNAME placeholder in the string resource is replaced with the quoted leash
            // name. OK shows the panel in its "CANCEL LOST" state.
            message = message.replace("LEASHNAME", leashName);

            builder.setMessage(message).setTitle("Report Lost");
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    showCantFind(true);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        private void setupCircularProgressBar (Boolean connectedBool){

            // Both branches use the same widths; they differ in the foreground colour, and the
            // disconnected branch also animates the ring to full.
            if (connectedBool) {
                circularProgressBar.setProgressBarWidth(40f); // in DP
                circularProgressBar.setBackgroundProgressBarWidth(70f); // in DP
                circularProgressBar.setColor(ContextCompat.getColor(this, R.color.leashOrange));
                circularProgressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.leashGray));

            } else {
                circularProgressBar.setProgressBarWidth(40f); // in DP
                circularProgressBar.setBackgroundProgressBarWidth(70f); // in DP
                circularProgressBar.setColor(ContextCompat.getColor(this, R.color.leashDarkGray));
                circularProgressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.leashGray));
                startCircularProgress (100);

            }

        }

        private void startCircularProgress (float value){

            int animationDuration = PROGRESS_TIMER; // 3000ms = 3s
            circularProgressBar.setProgressWithAnimation(value, animationDuration);
        }

        public void reportLost(View view){

            // Toggles the lost flag, saves it, swaps the icon and updates the panel. The dialog
            // does not block, so in the else branch the flag is saved while the alert is still
            // showing. Both branches end by saving the leash location through appContext.
            if (leash.getLost()){
                leash.setLost(false);
                databaseManager.updateLeash(leash);

                Drawable drawable = ResourcesCompat.getDrawable (getResources(), R.drawable.losticon, null);
                lostImage.setImageDrawable(drawable);

                showCantFind (false);

            } else {
                showReportLostAlert();
                leash.setLost(true);
                databaseManager.updateLeash(leash);

                Drawable drawable = ResourcesCompat.getDrawable (getResources(), R.drawable.lost_icon_active, null);
                lostImage.setImageDrawable(drawable);

                showCantFind (true);
            }
            appContext.saveLeashLocation(leash);
        }

        private void showConnected (Boolean connected){
            // Hiding the controls leaves the lost image and button as they were; showCantFind is
            // the method that shows them.
            if (connected) {
                batteryLevel.setVisibility( View.VISIBLE );
                ledButton.setVisibility( View.VISIBLE );
                buzzerButton.setVisibility( View.VISIBLE );

                lostImage.setVisibility( View.INVISIBLE );
                lostButton.setVisibility( View.INVISIBLE );
            } else {
                batteryLevel.setVisibility( View.INVISIBLE );
                ledButton.setVisibility( View.INVISIBLE );
                buzzerButton.setVisibility( View.INVISIBLE );
            }

        }

        private void showCantFind (Boolean enabled) {
            // Stops searching, hides the ring and percentage, and shows the lost panel. The button
            // text tells whether a lost report is active.
            setupSearchingTimer(false);

            showConnected(false);

            circularProgressBar.setVisibility(View.INVISIBLE);
            progressPercent.setVisibility(View.INVISIBLE);

            lostImage.setVisibility( View.VISIBLE );
            lostButton.setVisibility( View.VISIBLE );

            if (enabled) {
                lostButton.setText ("CANCEL LOST");
            } else {
                lostButton.setText ("REPORT LOST");
            }

        }

    }
