/*
 * Starts the app from its launcher activity under Robolectric and hands the intent the launcher
 * fires to SignupLoginActivity, where it types the credentials and presses ok. It then pumps the
 * main looper until sign-in either finishes the activity or replaces the progress dialog with
 * another dialog. On success it prints the activity started next and waits for the balance static
 * to fill; otherwise it prints the dialog's message and stops.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.speedvoiz.yesdial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: "./run.sh start" runs it to start the app from its launcher under Robolectric,
 * against the registrar and the billing stand-in that run.sh starts, and signs in on the screen
 * the launcher opens with -Dusername and -Dpassword (alice/wonderland when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity is set up, so the preferences and static fields are reset
        // before app code reads them.
        TestSupport.useLocalServers();
        ITelMobileDialerGUI launcher = Robolectric.setupActivity(ITelMobileDialerGUI.class);
        // The intent fired during the launcher's setup is reused below, so the sign-in screen is
        // built with the same extras.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        System.out.println("The launcher opened " + opened.getComponent().getClassName());

        SignupLoginActivity signIn = Robolectric.buildActivity(SignupLoginActivity.class, opened).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText(System.getProperty("username", "alice"));
        ((EditText) signIn.findViewById(R.id.password)).setText(System.getProperty("password", "wonderland"));
        signIn.findViewById(R.id.ok).performClick();
        // Success is read as the sign-in activity finishing; otherwise the wait lasts only while
        // the latest dialog is a ProgressDialog, so any other dialog ends it.
        TestSupport.waitFor("the registrar", () -> signIn.isFinishing()
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An unfinished sign-in screen means the latest dialog holds the answer, so the run ends
        // without waiting for a balance.
        if (!signIn.isFinishing()) {
            System.out.println("Sign-in answered: " + shadowOf(alert).getMessage());
            return;
        }
        // getNextStartedActivity consumes intents one at a time; the first was taken above, so
        // this reads the one started after sign-in.
        System.out.println("Signed in; the launcher opened " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // balanceInfo was reset to "" in useLocalServers, so any non-empty value was written
        // during this run.
        TestSupport.waitFor("the balance", () -> !ITelMobileDialerGUI.balanceInfo.isEmpty());
        System.out.println(ITelMobileDialerGUI.balanceInfo);
    }
}
