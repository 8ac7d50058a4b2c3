/*
 * Robolectric tests that drive the app's screens end to end: the tag list, the home circle menu, a
 * tag's detail, editing and deleting a tag, the profile editor and the buy page. Each test first
 * seeds shared state through the host's `database`, `app` and `server` and the helpers `myTag`,
 * `logIn`, `bindBluetoothService` and `connect`. It then starts a screen and checks the rendered
 * views, the stored records, the started intents or what the server received. `DetailActivity` and
 * `EditLeashDetailActivity` are started only after `app.detailLeash` is set, since the tests
 * expect both screens to work on that tag.
 */
package client.leash.myleash.com.leash;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;
import client.leash.myleash.com.leash.database.Leash;
import client.leash.myleash.com.leash.location.FetchAddressIntentService;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends RobolectricHost {
    /**
     * Address of a second tag. It gives the list and the menu two entries besides `TAG_MAC`.
     */
    static final String OTHER_MAC = "AA:BB:CC:DD:EE:02";

    /**
     * Reads the solid colour of a view's background, which must be a `GradientDrawable`; any other
     * drawable throws `ClassCastException`. The tests expect dark gray for a tag that is not lost
     * and red for a lost one.
     */
    int ringColour(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Throws `ClassCastException` if the id belongs to a view that is not a `TextView`, and
     * `NullPointerException` if no view under `root` has that id.
     */
    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTagsAndOpensDetail() {
        BluetoothLeService service = bindBluetoothService();
        Leash mine = myTag(false, false);
        mine.setAddress("Main Street 1");
        mine.setDate(Helper.dateFromString("2026-12-01 10:30:00"));
        // The address and date are set on the object and must be written back with `updateLeash`,
        // or the list reads the old record.
        database.updateLeash(mine);
        // Has no name and only coordinates, so the test expects the place to show as coordinates
        // with five decimals: 52.52 and 13.4 become "52.52000, 13.40000".
        Leash other = new Leash(null, OTHER_MAC, 0, null, null, 52.52, 13.4, 2);
        database.addLeash(other);
        connect(service, OTHER_MAC);

        LeashList list = Robolectric.setupActivity(LeashList.class);
        ListView listView = (ListView) list.findViewById(R.id.leashListView);
        // Builds each row straight from the adapter, so no layout pass is needed; row 0 is the
        // named tag and row 1 the second one.
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("Keys", text(first, R.id.listItemTitle));
        assertEquals("Main Street 1", text(first, R.id.listItemPlace));
        // The stored "2026-12-01 10:30:00" is expected as "01 Dec 10:30", with the year dropped.
        assertEquals("01 Dec 10:30", text(first, R.id.listItemDate));
        View second = listView.getAdapter().getView(1, null, listView);
        assertEquals("52.52000, 13.40000", text(second, R.id.listItemPlace));
        assertEquals("Now", text(second, R.id.listItemDate));
        assertEquals(app.getColor(R.color.leashDarkGray), ringColour(first.findViewById(R.id.listItemImage)));

        listView.performItemClick(first, 0, 0);
        assertEquals(".DetailActivity", started(shadowOf(list).getNextStartedActivity()));
        // Clicking a row must also set `app.detailLeash` to that row's tag, because the detail
        // screen reads it from there.
        assertEquals("Keys", app.detailLeash.getName());
    }

    @Test
    public void homeCircleFillsSevenSlotsAndOpensProfile() throws Exception {
        logIn();
        bindBluetoothService();
        myTag(false, false);
        Leash lost = new Leash("Bag", OTHER_MAC, 0, "AABBCCDDEE01", null, null, null, 1);
        lost.setLost(true);
        // Flagged lost before the home screen is built, so its ring in slot 1 is drawn red.
        database.addMyLeash(lost);
        ActivityController<LeashWorld> controller = Robolectric.buildActivity(LeashWorld.class).setup();
        LeashWorld world = controller.get();
        // Advances the main looper's clock by one second so that work posted with a delay runs
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // `actionMenu` is a private field read by reflection; renaming it in `LeashWorld` breaks
        // this line.
        FloatingActionMenu menu = ReflectionHelpers.getField(world, "actionMenu");
        // With two tags the menu still has eight items. The test checks the rings of items 0 and 1
        // and that the last item, index 7, opens the profile.
        assertEquals(8, menu.getSubActionItems().size());
        assertEquals(app.getColor(R.color.leashDarkGray), ringColour(((ViewGroup) menu.getSubActionItems().get(0).view).getChildAt(0)));
        assertEquals(app.getColor(R.color.leashRed), ringColour(((ViewGroup) menu.getSubActionItems().get(1).view).getChildAt(0)));

        menu.getSubActionItems().get(0).view.performClick();
        assertEquals(".DetailActivity", started(shadowOf(world).getNextStartedActivity()));
        assertEquals("Keys", app.detailLeash.getName());
        menu.getSubActionItems().get(7).view.performClick();
        assertEquals(".EditProfileActivity", started(shadowOf(world).getNextStartedActivity()));

        // Leaving within a second of coming back, before the menu opens.
        controller.pause().resume().pause();
        // The second pause comes before the one-second delay ends, so delayed work then runs on a
        // paused screen; any exception it throws on the main looper fails the test here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Builds a primary GATT service holding one characteristic with the given property, no
     * permissions and a preset value, for the shadow GATT to offer during discovery.
     */
    BluetoothGattService service(String uuid, String characteristic, int property, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic), property, 0);
        c.setValue(value);
        service.addCharacteristic(c);
        return service;
    }

    @Test
    public void detailOfConnectedTagShowsSignalBatteryAddressAndAlertsTag() {
        BluetoothLeService bluetooth = bindBluetoothService();
        myTag(false, false);
        BluetoothGatt gatt = connect(bluetooth, TAG_MAC);
        // The test expects an RSSI of -70 dBm to show as "50%".
        shadowOf(gatt).setRssi(-70);
        // Standard Battery Service with its Battery Level characteristic; the preset byte 80 is
        // expected to show as "80%".
        shadowOf(gatt).addDiscoverableService(service("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {80}));
        // Standard Immediate Alert service with its Alert Level characteristic, writable without
        // response; the detail screen's alert buttons write to it.
        shadowOf(gatt).addDiscoverableService(service("00001802-0000-1000-8000-00805f9b34fb", "00002a06-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[] {0}));
        // Discovery runs before the screen starts, so both services are already on the connection
        // when the screen reads them.
        gatt.discoverServices();
        app.detailLeash = database.getLeash(TAG_MAC);
        // The signal is read every 500 ms and animated for 3 s: frames only run when the test lets time pass.
        ShadowChoreographer.setPaused(true);

        DetailActivity detail = Robolectric.setupActivity(DetailActivity.class);
        // 600 ms covers one 500 ms signal read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("50%", text(detail.getWindow().getDecorView(), R.id.progressPercent));
        assertEquals("80%", text(detail.getWindow().getDecorView(), R.id.batteryLevel));
        // The click handlers are called directly with a null view. The LED writes alert level 1
        // and the buzzer level 2.
        detail.startLED(null);
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        detail.startBuzzer(null);
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());

        Intent lookup = shadowOf(app).getNextStartedService();
        // Drops other started services until the address lookup's intent appears; if none matches,
        // `lookup` ends up null.
        while (lookup != null && !".location.FetchAddressIntentService".equals(started(lookup))) {
            lookup = shadowOf(app).getNextStartedService();
        }
        FetchAddressIntentService geocoding = Robolectric.buildService(FetchAddressIntentService.class, lookup).create().get();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Marienplatz 1, Munich");
        // The shadow geocoder is reached through the private `geocoder` field and given one result
        // to return for any location.
        shadowOf((android.location.Geocoder) ReflectionHelpers.getField(geocoding, "geocoder")).setFromLocation(Collections.singletonList(address));
        // Calls the protected `onHandleIntent` directly, because Robolectric does not run the
        // intent service's worker thread.
        ReflectionHelpers.callInstanceMethod(geocoding, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, lookup));
        // The address result is delivered through the main looper, so the database only holds it
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Marienplatz 1, Munich", database.getLeash(TAG_MAC).getAddress());
    }

    @Test
    public void reportLostThenCancel() {
        bindBluetoothService();
        myTag(false, false);
        app.detailLeash = database.getLeash(TAG_MAC);
        DetailActivity detail = Robolectric.setupActivity(DetailActivity.class);

        detail.reportLost(null);
        assertTrue(database.getLeash(TAG_MAC).getLost());
        assertEquals("CANCEL LOST", text(detail.getWindow().getDecorView(), R.id.lostButton));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        detail.reportLost(null);
        assertFalse(database.getLeash(TAG_MAC).getLost());
        assertEquals("REPORT LOST", text(detail.getWindow().getDecorView(), R.id.lostButton));
    }

    @Test
    public void editAndDeleteTag() throws Exception {
        bindBluetoothService();
        myTag(false, false);
        app.detailLeash = database.getLeash(TAG_MAC);
        EditLeashDetailActivity edit = Robolectric.setupActivity(EditLeashDetailActivity.class);
        assertEquals("Keys", text(edit.getWindow().getDecorView(), R.id.detailFormName));
        ((TextView) edit.findViewById(R.id.detailFormName)).setText("House keys");
        ((CheckBox) edit.findViewById(R.id.detailFormAlert)).setChecked(true);
        // Saving is expected to clear the uploaded flag, so the change is still to be sent, and to
        // refresh `app.detailLeash` as well as the database.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Leash saved = database.getLeash(TAG_MAC);
        assertEquals("House keys", saved.getName());
        assertTrue(saved.getAlert());
        assertFalse(saved.getUploaded());
        assertEquals("House keys", app.detailLeash.getName());

        // A new screen is started so it loads the saved record.
        edit = Robolectric.setupActivity(EditLeashDetailActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        // Deleting keeps the record but sets its type to 3 and clears uploaded, then returns to
        // `LeashWorld`.
        assertEquals(3, database.getLeash(TAG_MAC).getType());
        assertFalse(database.getLeash(TAG_MAC).getUploaded());
        assertEquals(".LeashWorld", started(shadowOf(edit).getNextStartedActivity()));
    }

    @Test
    public void editProfileSavesNamesAndPhoto() throws Exception {
        logIn();
        File picked = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        server.gcmTokens.clear();

        EditProfileActivity profile = Robolectric.setupActivity(EditProfileActivity.class);
        assertEquals("Ann", text(profile.getWindow().getDecorView(), R.id.profileName));
        ((TextView) profile.findViewById(R.id.profileSurname)).setText("Jones");
        profile.pickPhoto(null);
        // Answers the picker intent that `pickPhoto` started with the file's URI, as a gallery
        // would.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(profile).clickMenuItem(R.id.action_save);

        Map<String, ?> details = app.getLoginDetails();
        assertEquals("Jones", details.get(AppContext.PREF_USER_SURNAME));
        assertEquals(20, Helper.loadImage("photo").getWidth());
        // The token reaches the server off the main thread, so the test polls for it rather than
        // asserting once.
        waitFor(() -> !server.gcmTokens.isEmpty());
    }

    @Test
    public void buyPageLoadsShopUrl() {
        bindBluetoothService();
        LeashWorld world = Robolectric.setupActivity(LeashWorld.class);
        // Discards the activity `LeashWorld` starts on creation, so the next one read is the buy
        // page.
        shadowOf(world).getNextStartedActivity();
        world.showAlertForAddBuy();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent buy = shadowOf(world).getNextStartedActivity();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, buy).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertEquals("https://www.shop.example/travel-accessories/sensor", shadowOf(webView).getLastLoadedUrl());
    }
}
