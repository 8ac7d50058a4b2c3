/*
 * Home screen showing the user's name and photo, with a circular floating menu around the fab. The
 * menu has one photo button per own leash, placeholder buttons that offer to add or buy a tracker,
 * and a final profile button. onCreate binds BluetoothLeService; once it connects, the service is
 * published on AppContext and all own leashes are connected. Each onResume reloads leashes from
 * the database and rebuilds the menu, and onPause closes and drops it. GATT connect and disconnect
 * broadcasts received while resumed recolour the matching leash button. App Indexing is started in
 * onStart and ended in onStop.
 */
package client.leash.myleash.com.leash;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class LeashWorld extends AppCompatActivity {
    private final static String TAG = "LeashWorld";

    /** BLUETOOTH **/
    // Service
    public BluetoothLeService bluetoothService;

    /** CARDS **/
    private ArrayList<Leash> leashList = new ArrayList<Leash>();
    /**
     * Leash photo buttons are added first, so index i here matches leashList index i; refreshList
     * depends on that order.
     */
    private ArrayList<SubActionButton> subActionList = new ArrayList<SubActionButton>();

    // circle menu size
    int padding;
    int blueSubActionButtonSize;
    int blueSubActionButtonMargin;
    int screenWidth;

    private FloatingActionButton fab;
    private FloatingActionMenu actionMenu;
    private View sizeView;

    /** LEASH LIST **/
    private DatabaseManager databaseManager;

    /** SHARED PREFERENCES **/
    private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leash_world);

        appContext = (AppContext)this.getApplication();
        databaseManager = DatabaseManager.getInstance(this);

        // Nobody logged in: the login screen opens over the home screen.
        if (!appContext.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding lasts until
        // onDestroy unbinds it.
        this.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        name = (TextView) findViewById(R.id.worldName);
        surname = (TextView) findViewById(R.id.worldSurname);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        refreshLeashList();

        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so GATT broadcasts are received only while
        // the screen is resumed.
        this.unregisterReceiver(mGattUpdateReceiver);
        // The menu is rebuilt on every resume, so it is torn down here to avoid attaching a second
        // one to the fab.
        removeCircleMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        // set circle menu size
        screenWidth = Helper.getDisplayWidth(this);
        blueSubActionButtonSize = (int) getResources().getDimension(R.dimen.blue_sub_action_button_size);
        blueSubActionButtonMargin = (int) getResources().getDimension(R.dimen.blue_sub_action_button_content_margin);
        padding = blueSubActionButtonMargin;

        this.registerReceiver(mGattUpdateReceiver, Helper.makeGattUpdateIntentFilter());

        // Registers the local "registrationComplete" receiver. It is guarded by a flag and is not
        // unregistered in onPause.
        registerReceiver();

        // The refresh must come before createCircleMenu because it resets subActionList. Without
        // it, each resume would append another full set of buttons to the old ones.
        refreshLeashList();
        createCircleMenu();

        // disconnect add leash if run
        if (appContext.disconnectAddLeash != null) {
            Leash oldLeash = appContext.disconnectAddLeash;
            if (oldLeash != null) {
                BluetoothGatt gatt = appContext.getBlueToothGatt(oldLeash.getMacaddress());
                if (gatt != null) {
                    // disconnect device
                    appContext.disconnectLeash(gatt);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_leash_world, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The list action opens LeashList, and the superclass call still runs afterwards.
        if (id == R.id.action_list) {
            showListTapped();
        }

        return super.onOptionsItemSelected(item);
    }


    //**********************
    //  LEASHES
    //**********************



    private void refreshLeashList() {
        // Reads only LEASH_TYPE_MINE leashes and starts a fresh, empty button list for
        // createCircleMenu to fill.
        leashList = databaseManager.getAllLeashByType(Leash.LEASH_TYPE_MINE);
        subActionList = new ArrayList<SubActionButton>();
    }



    //**********************
    //  CIRCLE MENU
    //**********************
    private void createCircleMenu() {
        populateTextViews();

        SubActionButton actionButton;
        int i;

        for (i=0;i<leashList.size();i++) {
            Leash leash = leashList.get(i);

            String imageName  = leash.getPhoto();
            Bitmap image = Helper.loadImage(imageName);
            Bitmap scaledImage;

            Bitmap croppedImage = Helper.cropToSquare(image);

            // Each photo is scaled to a square of 2*size+30 px; for example, a button size of 40
            // gives 110x110.
            scaledImage = Bitmap.createScaledBitmap(croppedImage, 2*blueSubActionButtonSize + 30, 2*blueSubActionButtonSize + 30, true);

            RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(null, scaledImage);
            img.setCircular(true);
            actionButton = getButtonWithRoundImageDrawable(img, leash);
            subActionList.add(actionButton);
        }

        // Eight icons in all: seven placeholders and the settings icon, which is always last.
        ArrayList<Integer> imageArray = new ArrayList<Integer>();
        imageArray.add(R.drawable.homeicon_tracker);
        imageArray.add(R.drawable.homeicon_wallet);
        imageArray.add(R.drawable.homeicon_laptop);
        imageArray.add(R.drawable.homeicon_bike);
        imageArray.add(R.drawable.homeicon_pets);
        imageArray.add(R.drawable.homeicon_bag);
        imageArray.add(R.drawable.homeicon_keys);
        imageArray.add(R.drawable.homeicon_settings);

        // Placeholders fill the first seven slots left over by leashes. With 3 leashes, icons 0 to
        // 3 (tracker to pets) are added; with 7 or more leashes, none are. The menu therefore
        // holds max(leashes, 7) + 1 buttons.
        for (i=0; i < 7-leashList.size(); i++) {
            actionButton = getButtonWithImage(imageArray.get(i));
            subActionList.add(actionButton);
        }

        actionButton = getButtonWithImage(imageArray.get(imageArray.size()-1));
        // This listener replaces the add/buy listener that getButtonWithImage set, so the last
        // button opens profile editing instead.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
                startActivity(intent);
            }
        });
        subActionList.add(actionButton);

        FloatingActionMenu.Builder actionMenuBuilder = new FloatingActionMenu.Builder(this);
        for (i=0;i<subActionList.size();i++) {
            actionMenuBuilder.addSubActionView(subActionList.get(i));
        }

        actionMenu = actionMenuBuilder
                .attachTo(fab)
                .setEndAngle(-360)
                .setRadius(screenWidth/2 - blueSubActionButtonSize/2 - padding)
                .build();

        Handler handler = new Handler();
        // The menu opens with animation one second after it is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Null when the screen paused within the second.
                if (actionMenu != null) actionMenu.open(true);
            }
        }, 1000);
    }

    private TextView name;
    private TextView surname;

    private void populateTextViews() {
        // The cast requires getLoginDetails to return a HashMap. A missing name or surname clears
        // its field rather than keeping old text.
        HashMap<String, String> loginDetails = (HashMap<String, String>) appContext.getLoginDetails();
        String nameString    = loginDetails.get("pref_user_name");
        String surnameString = loginDetails.get("pref_user_surname");

        if (nameString != null) {
            name.setText(nameString);
        } else {
            name.setText("");
        }

        if (surnameString != null) {
            surname.setText(surnameString);
        } else {
            surname.setText("");
        }

        // The profile photo is stored under the name "photo". If none loads, the fab keeps
        // whatever image it already had.
        Bitmap image = Helper.loadImage("photo");
        if (image != null) {
            Bitmap croppedImage = Helper.cropToSquare(image);

            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(null, croppedImage);
            dr.setCircular(true);

            fab.setImageDrawable(dr);
        }
    }

    private void removeCircleMenu() {
        actionMenu.close(true);
        // Setting the field to null stops the delayed open in createCircleMenu from reopening a
        // menu that has been closed.
        actionMenu = null;
    }

    /**
     * Id is a drawable resource. The gray tint is applied only on API 23 and later, where
     * Context.getColor exists; getDrawable(int) is used from API 21 on.
     */
    private SubActionButton getButtonWithImage(int Id) {
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        FrameLayout.LayoutParams blueParams = new FrameLayout.LayoutParams(blueSubActionButtonSize, blueSubActionButtonSize);
        itemBuilder.setLayoutParams(blueParams);
        ImageView itemIcon = new ImageView(this);
        // new colour
        if (Build.VERSION.SDK_INT >= 23) {
            itemIcon.setColorFilter(getColor(R.color.leashLightGray));
        }

        Drawable itemIconDrawable;
        if (Build.VERSION.SDK_INT >= 21) {
            itemIconDrawable = getDrawable(Id);
        } else {
            itemIconDrawable = getResources().getDrawable(Id);
        }
        itemIcon.setImageDrawable(itemIconDrawable);

        SubActionButton button = itemBuilder.setContentView(itemIcon).build();
        // Every placeholder button shares menuItemClick, which shows the add/buy dialog.
        button.setOnClickListener(menuItemClick);
        return button;
    }

    private SubActionButton getButtonWithRoundImageDrawable(final RoundedBitmapDrawable roundImage, final Leash leash) {
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        FrameLayout.LayoutParams blueParams = new FrameLayout.LayoutParams(blueSubActionButtonSize, blueSubActionButtonSize);
        itemBuilder.setLayoutParams(blueParams);

        ImageView itemIcon = new ImageView(this);

        if (Build.VERSION.SDK_INT >= 21) {
            // round_image is the ring shape that showColourRing recolours; the padding below
            // leaves it visible around the photo.
            itemIcon.setBackground(getDrawable(R.drawable.round_image));
        } else {
            itemIcon.setBackground(getResources().getDrawable(R.drawable.round_image));
        }
        itemIcon.setImageDrawable(roundImage);
        itemIcon.setPadding(padding, padding, padding, padding);
        itemIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        showColourRing(itemIcon, leash);

        SubActionButton button = itemBuilder.setContentView(itemIcon).build();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext appContext = (AppContext)getApplication();
                // The chosen leash reaches DetailActivity through the shared AppContext field, not
                // through intent extras.
                appContext.detailLeash = leash;

                Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                startActivity(intent);
            }
        });
        return button;
    }

    private void showColourRing(ImageView itemIcon, Leash leash) {
        // The priority order matches the list adapter: connected is green, otherwise lost is red,
        // otherwise dark gray. mutate keeps the change to this icon only.
        GradientDrawable bgShape = (GradientDrawable)itemIcon.getBackground().mutate();
        if (leash.isConnected()) {
            bgShape.setColor(ContextCompat.getColor(this,R.color.leashGreen));
        } else if (leash.getLost()) {
            bgShape.setColor(ContextCompat.getColor(this,R.color.leashRed));
        } else {
            bgShape.setColor(ContextCompat.getColor(this,R.color.leashDarkGray));
        }
    }



    private void registerReceiver() {
        // The flag keeps repeated onResume calls from registering the same receiver more than
        // once.
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    private BroadcastReceiver registrationBroadcastReceiver;

    private boolean isReceiverRegistered;


    private void refreshList(Leash leash) {
        ArrayList<FloatingActionMenu.Item> list = actionMenu.getSubActionItems();
        // The loop is bounded by both sizes, so only leash photo buttons, which come first in the
        // menu, can match.
        for (int i = 0; i < list.size() && i < leashList.size(); i++) {
            Leash currentLeash = leashList.get(i);
            String leashName = leash.getName();
            String currentLeashName = currentLeash.getName();
            // Matching is by name, ignoring case. For example, a leash named "keys" matches "Keys"
            // at index 2 and recolours the third menu item; only the first match is changed.
            if (leashName.equalsIgnoreCase(currentLeashName)) {
                FloatingActionMenu.Item item = list.get(i);
                View view = item.view; // the SubActionButton; its first child is the icon ImageView
                ImageView itemIcon = (ImageView) ((SubActionButton) view).getChildAt(0);

                // The colour uses the state of the leash passed in, which callers reload from the
                // database, rather than the older copy in leashList.
                showColourRing(itemIcon, leash);
                break;
            }
        }

    }


    //**********************
    //  BUTTON CLICKS
    //**********************

    private View.OnClickListener menuItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // click event handler for blue items
            showAlertForAddBuy();
        }
    };




    public void showListTapped() {
        Intent addIntent = new Intent(this, LeashList.class);
        startActivity(addIntent);
    }





    //**********************
    //  BLUETOOTH
    //**********************
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast requires a local binder from the same process, which exposes the service
            // object directly.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();

            appContext.bluetoothService = bluetoothService;

            // Leashes can only be connected once the service exists, so this waits for the binding
            // to complete.
            appContext.connectAllMyLeash();
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            bluetoothService = null;

            appContext.bluetoothService = null;

            appContext.disConnectAllMyLeash();
        }
    };

    private void handleScanned(String macAddress) {
    }

    private void handleConnected(String macAddress) {
        // The leash is reread by MAC so its connected state reflects the change the broadcast
        // reports.
        Leash leash = databaseManager.getLeash(macAddress);
        refreshList(leash);
    }

    private void handleDisconnected(String macAddress) {
        Leash leash = databaseManager.getLeash(macAddress);
        refreshList(leash);
    }

    /*
	 * Receives data back from the GATT.
	 */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The device MAC arrives in the "EXTRA_DATA_DEVICE" extra; any action other than
            // connected or disconnected is ignored.
            final String macAddress = intent.getStringExtra("EXTRA_DATA_DEVICE");
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                handleConnected(macAddress);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                handleDisconnected(macAddress);
            }
        }
    };


    public void showAlertForAddBuy() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.add_buy_alert));

        // Three choices: the positive button adds a tracker, the negative button buys one, and the
        // neutral button only closes the dialog.
        dialog.setPositiveButton("Add Tracker", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openAddtracker();
            }
        });

        dialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        dialog.setNegativeButton("Buy Tracker", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openBuyTracker();
            }
        });

        dialog.show();

    }

    private void openAddtracker() {
        Intent intent = new Intent(this, AddLeashActivity.class);
        startActivity(intent);
    }

    private void openBuyTracker() {
        Intent i = new Intent(this, WebviewActivity.class);
        // The store page address is passed to WebviewActivity under the "url" extra.
        i.putExtra("url", "https://www.shop.example/travel-accessories/sensor");
        startActivity(i);
    }

    private GoogleApiClient googleApiClient;

    /**
     * Builds a view action for App Indexing; the same action is rebuilt for both start and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("LeashWorld Page") // TODO: Define a title for the content shown.
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();


        // The client is connected before indexing starts; in onStop the order is reversed, ending
        // indexing before disconnecting.
        googleApiClient.connect();

        AppIndex.AppIndexApi.start(googleApiClient, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();


        AppIndex.AppIndexApi.end(googleApiClient, getIndexApiAction());

        googleApiClient.disconnect();
    }

}
