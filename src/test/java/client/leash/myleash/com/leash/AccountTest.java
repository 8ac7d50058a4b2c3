package client.leash.myleash.com.leash;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import client.leash.myleash.com.leash.database.Leash;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends RobolectricHost {

    @Test
    public void loginSavesDetailsAndOpensList() throws Exception {
        // logIn returns the screen the app opened. The stored details and the single push token on
        // the server show that login also registered the device.
        assertEquals(".LeashList", started(logIn()));
        Map<String, ?> details = app.getLoginDetails();
        assertEquals("Ann", details.get(AppContext.PREF_USER_NAME));
        assertEquals(EMAIL, details.get(AppContext.PREF_AUTH_ID));
        assertEquals("Login success", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.gcmTokens.size());
    }

    @Test
    public void loginRefusedOrIncomplete() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.emailTextView)).setText(EMAIL);
        login.loginTapped(null);
        // With the password still empty, the activity refuses on its own, so this toast appears
        // without waiting for any server answer.
        assertEquals("Please fill in both email and password.", ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.passwordTextView)).setText("wrong");
        login.loginTapped(null);
        // This refusal comes from the server, so the test waits for its toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Unable"));
        assertEquals("Unable to login,  Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());

        // Fed straight to the callback: a success answer holding only userKey and sessionKey is
        // still not enough to log in.
        login.serverSuccessResponse(new JSONObject().put("userKey", "k").put("sessionKey", "s"), "login_request", null);
        assertEquals("Unable to login", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void forgotPasswordForKnownAndUnknownAddress() throws Exception {
        ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        TextView email = (TextView) forgot.findViewById(R.id.forgotEditText);
        email.setText("bob@example.com");
        forgot.forgotPasswordTapped(null);
        // Any toast will do here, because none has been shown yet in this test.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to send the request,  Unknown e-mail address", ShadowToast.getTextOfLatestToast());

        email.setText(EMAIL);
        forgot.forgotPasswordTapped(null);
        // Waits for the second, different toast, since the first one stays the latest until the
        // new answer arrives.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Lost Password"));
        assertEquals(".LeashList", started(shadowOf(forgot).getNextStartedActivity()));
    }

    @Test
    public void deactivatedAccountResendsEmailAndClosesOnActivate() throws Exception {
        logIn();
        DeactivatedActivity deactivated = Robolectric.setupActivity(DeactivatedActivity.class);
        deactivated.resendEmail(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("An email"));

        // The flag is read with a default of false, so true can only come from the message.
        push("messageType", "ACTIVATE", "body", "Your account is active");
        assertTrue(deactivated.isFinishing());
        assertEquals(".LeashList", started(shadowOf(deactivated).getNextStartedActivity()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LEASH_ACTIVATED", false));
    }

    @Test
    public void positionPushStoresFoundTagAndListShowsIt() throws Exception {
        Leash leash = new Leash("Keys", "AA:BB:CC:DD:EE:01", 0, null, null, null, null, 1);
        leash.setLost(true);
        // The tag is marked lost before the push; the found alert checked below is shown by the
        // open list screen.
        database.addMyLeash(leash);
        ActivityController<LeashList> list = Robolectric.buildActivity(LeashList.class).setup();

        // The tagId is the flattened MAC plus LEASH, so it lands on the row for AA:BB:CC:DD:EE:01.
        // The date is compared after the same parsing the app uses.
        push("messageType", "POSITION", "tagId", "AABBCCDDEE01LEASH", "latitude", "52.5", "longitude", "13.4",
                "serverDate", "2026-12-01 10:30:00");
        Leash stored = database.getLeash("AA:BB:CC:DD:EE:01");
        assertEquals(52.5, stored.getLatitude(), 0);
        assertEquals(13.4, stored.getLongitude(), 0);
        assertEquals(Helper.dateFromString("2026-12-01 10:30:00"), stored.getDate());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("\"Keys\" has been found.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        list.pause();
    }

    @Test
    public void graceExpiryOpensDeactivatedScreen() throws Exception {
        LeashList list = Robolectric.setupActivity(LeashList.class);
        push("messageType", "GRACE_EXPIRY", "body", "Your grace period has ended");
        assertEquals(".DeactivatedActivity", started(shadowOf(list).getNextStartedActivity()));
        // The default here is true, so false proves the message stored it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LEASH_ACTIVATED", true));
    }

    @Test
    public void noServerShowsNetworkFailure() throws Exception {
        // With the server gone, the request gets no response at all and takes the networkFailure
        // path.
        server.stop();
        try {
            ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
            ((TextView) forgot.findViewById(R.id.forgotEditText)).setText(EMAIL);
            forgot.forgotPasswordTapped(null);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Network Failure, please check your internet connection", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally because the whole class shares the server, which is stopped
            // only after its last test.
            startServer();
        }
    }
}
