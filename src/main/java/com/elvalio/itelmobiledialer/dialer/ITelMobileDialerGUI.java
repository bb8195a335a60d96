/*
 * Launcher activity that sends a first launch to sign-in and a later launch to the tab screen
 * after starting SIP registration, then stays underneath as a broadcast hub. onCreate builds one
 * SIPProvider and registers two local receivers: one opens RootActivity or finishes on splash
 * broadcasts, the other forwards start and stop requests to that provider. onDestroy unregisters
 * both. The static updateBalance, which SIPProvider calls on its worker thread after a successful
 * registration, fetches the balance over HTTP, keeps it in balanceInfo and broadcasts it to the
 * dialpad filter.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * The launcher. The first launch opens the sign-in screen; a later one registers with the saved
 * credentials and opens the tab screen. It stays below the screens it opens and answers their
 * broadcasts: "splash_intent" (call_tab_setup, exit) and the dialer GUI intent
 * (start_registration, stop_registration).
 */
public class ITelMobileDialerGUI extends Activity {

    /**
     * Holds the last fetched text with its "Balance: " prefix; a failed fetch leaves it unchanged,
     * so readers see the previous value or the initial empty string.
     */
    public static String balanceInfo = "";
    /**
     * Refreshed from the "first_launch" preference in every onCreate; a missing key counts as a
     * first launch.
     */
    public static boolean firstLaunch = true;

    private SIPProvider sipProvider;

    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first matching extra acts: an intent carrying both "call_tab_setup" and
            // "exit" opens RootActivity and does not finish.
            if (intent.hasExtra("call_tab_setup")) {
                startActivity(new Intent(ITelMobileDialerGUI.this, RootActivity.class));
            } else if (intent.hasExtra("exit")) {
                // In this class, finish is called only here, so the launcher closes only when an
                // "exit" splash broadcast arrives.
                finish();
            }
        }
    };

    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("start_registration")) {
                sipProvider.startRegistration();
            } else if (intent.hasExtra("stop_registration")) {
                sipProvider.stopRegistration();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the receivers are registered, so registrationReceiver never sees a null
        // provider.
        sipProvider = new SIPProvider(this);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        manager.registerReceiver(registrationReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        firstLaunch = getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("first_launch", true);
        if (firstLaunch) {
            startActivity(new Intent(this, SignupLoginActivity.class));
        } else {
            // The registration is queued on the provider's worker, so RootActivity opens without
            // waiting for the registrar's answer.
            sipProvider.startRegistration();
            startActivity(new Intent(this, RootActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Both receivers are removed before super.onDestroy so no broadcast reaches a destroyed
        // launcher.
        manager.unregisterReceiver(splashReceiver);
        manager.unregisterReceiver(registrationReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the account's balance from the billing server, keeps it in balanceInfo and
     * broadcasts it as update_balance. Blocks: call it off the main thread.
     */
    public static void updateBalance(Context context, String username) {
        String server = context.getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("billing_server", "203.0.113.10");
        try {
            // Uri.encode escapes the username so characters such as "&" or spaces cannot break the
            // query string.
            URL url = new URL("http://" + server + "/billing/api/checkBalance.jsp?username=" + Uri.encode(username));
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                // Only the first line is read and trimmed: a body "12.50\n" yields "Balance:
                // 12.50". An empty body makes readLine return null, which throws here and lands in
                // the catch below.
                balanceInfo = "Balance: " + reader.readLine().trim();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Returning here skips the broadcast, so screens keep whatever balance they already
            // show.
            Log.e("ITelMobileDialerGUI", "balance fetch failed", e);
            return;
        }
        // Sent on the same action SIPProvider uses for its status broadcasts, so one dialpad
        // receiver gets both.
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_balance", balanceInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
