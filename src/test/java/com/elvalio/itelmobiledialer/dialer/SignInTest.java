/*
 * Drives SignupLoginActivity, opened from the launcher, against the local SIP and billing servers.
 * It covers right, wrong and blank passwords, the OK button's text and drawing, and how rate
 * screens follow registration and balance broadcasts. The launcher stays alive in each test so its
 * receivers handle the broadcasts sign-in sends. Registration results arrive on SIPProvider's
 * worker, so tests poll with waitFor and idle the main looper before reading views.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.TestSupport.preferences;
import static com.elvalio.itelmobiledialer.dialer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.TwoTextButtonYesDial;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.speedvoiz.yesdial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-in from the launcher against the local Kamailio; accounts are in kamailio/db/subscriber. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ITelMobileDialerGUI launcher;
    private SignupLoginActivity signIn;

    @Before
    public void openSignInFromLauncher() {
        TestSupport.useLocalServers();
        launcher = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        // The launcher's first started intent is sign-in on a first launch, and the screen is
        // built from that intent.
        signIn = Robolectric.buildActivity(SignupLoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private void signIn(String username, String password) {
        ((EditText) signIn.findViewById(R.id.username)).setText(username);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.ok).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy canvas draws a null text without complaint
    public void okButtonShowsItsAttributeText() {
        // The OK button takes its text from its layout attribute.
        assertEquals("OK", ((TwoTextButtonYesDial) signIn.findViewById(R.id.ok)).getText());
        // Built from an empty attribute set, so it has no text; the test passes if drawing it with
        // native graphics throws nothing.
        TwoTextButtonYesDial noText = new TwoTextButtonYesDial(signIn, Robolectric.buildAttributeSet().build());
        noText.layout(0, 0, 200, 100);
        noText.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void rightPasswordOpensTabScreen() throws Exception {
        signIn("alice", "wonderland");
        // Sign-in finishes only after the asynchronous registration result comes back.
        waitFor("sign-in to finish", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(SIPProvider.isRegistered);
        // A successful sign-in stores "first_launch" false, so the next launch skips sign-in.
        assertFalse(preferences().getBoolean("first_launch", true));
        // The launcher's first intent was sign-in, so this next one comes from its splash
        // receiver's "call_tab_setup" branch.
        assertEquals(RootActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsOneAlertAndClearsCredentials() throws Exception {
        signIn("alice", "not-her-password");
        // Waits for both the alert and its text, because the refusal arrives asynchronously from
        // the registrar.
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid Login. Please try again.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        int alerts = 0;
        // Counts every shown dialog that is still open; exactly one must be.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                alerts++;
            }
        }
        assertEquals(1, alerts);
        // The username is reset to an empty string rather than removed, so the null default would
        // not hide a removal.
        assertEquals("", preferences().getString("username", null));
        assertFalse(SIPProvider.isRegistered);
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void blankPasswordShowsToastAndSendsNothing() {
        final List<Intent> sent = new ArrayList<>();
        // Listens on the same action as the launcher's registrationReceiver to catch any
        // registration request.
        LocalBroadcastManager.getInstance(signIn).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        signIn("alice", "");
        // LocalBroadcastManager delivers through the main looper, so idling flushes any broadcast
        // and the toast before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signIn.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void rateScreensFollowRegistrationAndBalance() throws Exception {
        // Both rate screens exist before sign-in, so they must react to later broadcasts and not
        // just read their initial state.
        RateActivityYes rate = Robolectric.setupActivity(RateActivityYes.class);
        RateDetailsActivity details = Robolectric.buildActivity(RateDetailsActivity.class,
                new Intent(signIn, RateDetailsActivity.class).putExtra("countryName", "Chad")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertState(rate, "", R.drawable.inactive);
        assertState(details, "", R.drawable.inactive);

        signIn("alice", "wonderland");
        // The balance shows only after a 200, when updateBalance runs on the worker and broadcasts
        // it.
        waitFor("the balance", () -> ((TextView) rate.findViewById(R.id.info)).length() > 0);
        // "Balance: " is the prefix updateBalance adds to the server's "12.50".
        assertState(rate, "Balance: 12.50", R.drawable.active);
        assertState(details, "Balance: 12.50", R.drawable.active);

        SignupLoginActivity.stopSipRegistration(signIn);
        // The flag is cleared before its broadcast goes out: wait for the screen too.
        waitFor("unregistration", () -> !SIPProvider.isRegistered
                && shadowOf(rate.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId() == R.drawable.inactive);
        // Unregistration does not clear the balance; only the image goes back to inactive.
        assertState(rate, "Balance: 12.50", R.drawable.inactive);
        assertState(details, "Balance: 12.50", R.drawable.inactive);
    }

    private static void assertState(Activity screen, String balance, int drawable) {
        // Idling delivers any queued broadcasts before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(balance, ((TextView) screen.findViewById(R.id.info)).getText().toString());
        assertEquals(drawable, shadowOf(screen.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());
    }
}
