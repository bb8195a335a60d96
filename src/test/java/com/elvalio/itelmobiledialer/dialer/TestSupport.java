/*
 * Helpers for the runner: useLocalServers rewrites the app's "MobileDialer" preferences and resets
 * static state before an activity is built, and waitFor drives Robolectric's main looper so work
 * posted from network threads runs on the test thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Points the app at this machine's registrar and billing stand-in (run.sh starts both). */
final class TestSupport {

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /** The settings at the local servers, and the app's static state as at a fresh start. */
    static void useLocalServers() {
        // commit() writes synchronously, so the values are stored before the next activity is
        // created; the billing entry carries a port, the SIP entry none.
        preferences().edit().putString("sip_server", "127.0.0.1").putString("billing_server", "127.0.0.1:8480").commit();
        SIPProvider.isRegistered = false;
        ITelMobileDialerGUI.balanceInfo = "";
        // Clearing the singleton makes the next getInstance build a fresh manager, so no receivers
        // carry over from an earlier run in the same JVM.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds: network answers come from other threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after the condition, so the condition is always tried at
        // least once.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs everything queued on the main looper, including messages posted from other
            // threads since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Once ten seconds have passed, the failing assertion throws an AssertionError naming
            // what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
