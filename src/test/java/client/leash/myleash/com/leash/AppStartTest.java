/*
 * Checks what starting the app does: the repeating scan alarm, the first screen for a logged-out
 * or logged-in user, and Helper's conversions between tag ids, MAC addresses and dates.
 */
package client.leash.myleash.com.leash;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import client.leash.myleash.com.leash.bluetooth.BluetoothLeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends RobolectricHost {

    @Test
    public void startsWithScanAlarmAndLoginWhenLoggedOut() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The app's own startup scheduled this alarm before the test ran. It repeats every two
        // minutes and starts BluetoothLeService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());
        assertEquals(BluetoothLeService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Bound first so that the home screen's bindService gets the service.
        bindBluetoothService();
        LeashWorld world = Robolectric.setupActivity(LeashWorld.class);
        Intent next = shadowOf(world).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsHomeWhenLoggedIn() throws Exception {
        logIn();
        bindBluetoothService();
        LeashWorld world = Robolectric.setupActivity(LeashWorld.class);
        // No next activity means the home screen stayed instead of redirecting to login.
        assertNull(shadowOf(world).getNextStartedActivity());
        assertEquals("Ann", ((TextView) world.findViewById(R.id.worldName)).getText().toString());
        assertEquals("Smith", ((TextView) world.findViewById(R.id.worldSurname)).getText().toString());
    }

    @Test
    public void convertsTagIdsAndDates() {
        // A tag id is the MAC without colons followed by LEASH. An id without the suffix, or with
        // non-hex characters, converts to an empty string.
        assertEquals("AA:BB:CC:DD:EE:0F", Helper.MacAddressFromTagId("AABBCCDDEE0FLEASH"));
        assertEquals("AABBCCDDEE0FLEASH", Helper.flattenMACAddress("AA:BB:CC:DD:EE:0F") + "LEASH");
        assertEquals("", Helper.MacAddressFromTagId("AABBCCDDEE0F"));
        assertEquals("", Helper.MacAddressFromTagId("AABBCCDDEXYZLEASH"));

        Date date = new Date(1700000000000L);
        // A round trip through the string form keeps the instant, and nulls pass through. The
        // short form is the exception: it gives an empty string for null.
        assertEquals(date, Helper.dateFromString(Helper.stringFromDate(date)));
        assertNull(Helper.stringFromDate(null));
        assertNull(Helper.dateFromString(null));
        assertEquals("", Helper.shortStringFromDate(null));
    }
}
