/*
 * Robolectric tests of the launcher's routing and exit. A first launch opens sign-in. A launch
 * with "first_launch" false and saved credentials opens the tab screen and reaches registration.
 * The back key on sign-in asks for confirmation: No keeps both activities, Yes finishes sign-in
 * and the launcher too. Every test first calls TestSupport.useLocalServers.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.TestSupport.preferences;
import static com.elvalio.itelmobiledialer.dialer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        TestSupport.useLocalServers();
    }

    @Test
    public void firstLaunchOpensSignIn() {
        ITelMobileDialerGUI launcher = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        // getNextStartedActivity takes intents from the shadow's queue in order, so this is the
        // first screen the launcher opened.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SignupLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunchRegistersWithSavedCredentialsAndOpensTabScreen() throws Exception {
        // commit rather than apply, so the values are stored before the launcher reads them in
        // onCreate.
        preferences().edit().putBoolean("first_launch", false)
                .putString("username", "alice").putString("password", "wonderland").commit();
        ITelMobileDialerGUI launcher = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        assertEquals(RootActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Registration finishes on SIPProvider's worker thread, so the test polls the static flag
        // rather than asserting at once.
        waitFor("registration", () -> SIPProvider.isRegistered);
    }

    @Test
    public void backOnSignInAsksFirstAndYesClosesTheApp() {
        ITelMobileDialerGUI launcher = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        // Sign-in is built from the exact intent the launcher started.
        SignupLoginActivity signIn = Robolectric.buildActivity(SignupLoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        signIn.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signIn.getString(com.speedvoiz.yesdial.R.string.exit_confirmation), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending main-thread work so the dismissal has taken effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(signIn.isFinishing());
        assertFalse(launcher.isFinishing());

        signIn.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signIn.isFinishing());
        // The launcher finishes only through its splash receiver's "exit" branch, so this shows
        // that Yes reached the launcher.
        assertTrue(launcher.isFinishing());
    }
}
