/*
 * Collects a username and password, stores them in the "MobileDialer" preferences and asks the
 * dialer, by local broadcast, to start SIP registration. The result comes back as a display-status
 * broadcast on the dialpad filter. A registered status clears the first-launch flag, tells the
 * splash screen to set up the call tab and finishes with RESULT_OK. An invalid-login status wipes
 * the stored credentials, stops registration and shows one alert per attempt. The paused flag,
 * kept by onPause and onResume, controls when the progress dialog is touched, and leaving before
 * any response arrives wipes the stored credentials as well.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.speedvoiz.yesdial.R;

public class SignupLoginActivity extends Activity {

    private SharedPreferences preferences;
    private EditText usernameField;
    private EditText passwordField;
    private ProgressDialog progressDialog;
    /**
     * Set by any display-status broadcast and reset on each attempt; onPause keeps the stored
     * credentials only when it is true.
     */
    private boolean responseReceived = false;
    /**
     * False only between onResume and onPause; the progress dialog is shown or dismissed only
     * while it is false.
     */
    private boolean paused = true;
    /**
     * Stops repeated invalid-login broadcasts for one attempt from showing several alerts or
     * sending several stop requests; onOk clears it.
     */
    private boolean invalidLoginShown = false;

    /**
     * Compares the status text, ignoring case, with the registered and invalid_login string
     * resources. Any other status still sets responseReceived but changes nothing else.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent updateIntent) {
            Bundle extras = updateIntent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    responseReceived = true;
                    Log.i("login-test", "getSwitchResponse = true");
                    String status = extras.getString("com.elvalio.itelmobiledialer.message.update_display_status");

                    if (status.equalsIgnoreCase(getResources().getString(R.string.registered))) {
                        // If you are able to login then
                        dismissProgress(SignupLoginActivity.this);
                        // Updates the static flag and also writes it to preferences under
                        // "first_launch" with commit, which writes before returning.
                        ITelMobileDialerGUI.firstLaunch = false;
                        preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();
                        exitForSetupCallTab(SignupLoginActivity.this);

                    } else if (status.equalsIgnoreCase(getResources().getString(R.string.invalid_login))) {

                        //If you are not able to login / Unsuccessful attempt
                        responseReceived = true;
                        Log.i("login-test", "getSwitchResponse = true");
                        if (!invalidLoginShown) {
                            invalidLoginShown = true;
                            dismissProgress(SignupLoginActivity.this);
                            AlertDialog.Builder builder = new AlertDialog.Builder(SignupLoginActivity.this)
                                    .setMessage("Invalid Login. Please try again.")
                                    .setCancelable(false)
                                    .setNeutralButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            // Clears the stored pair so that it no longer holds the rejected
                            // values.
                            preferences.edit().putString("username", "").putString("password", "").commit();

                            // Skipped when the activity is already finishing.
                            if (!isFinishing()) {
                                builder.show();
                            }
                            stopSipRegistration(SignupLoginActivity.this);
                        }
                    }
                }
            }
        }
    };

    /**
     * Dismisses only while resumed. When paused, the reference is kept, so a later call after
     * onResume can still dismiss the dialog.
     */
    static void dismissProgress(SignupLoginActivity activity) {

        if (activity.progressDialog != null && !activity.paused) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /**
     * Broadcasts a "stop_registration" extra with an empty value on the dialer GUI action;
     * startSipRegistration sends "start_registration" the same way.
     */
    static void stopSipRegistration(SignupLoginActivity activity) {

        synchronized (activity) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("stop_registration", "");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Tells the splash screen by local broadcast to set up the call tab, then finishes with
     * RESULT_OK.
     */
    static void exitForSetupCallTab(SignupLoginActivity activity) {

        Intent intent = new Intent("splash_intent");
        intent.putExtra("call_tab_setup", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_login);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        responseReceived = false;
        // Registered for the whole life of the activity and unregistered in onDestroy, so a
        // response that arrives while paused is still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    /**
     * Builds only id 1, the exit confirmation, and returns null for other ids. Yes calls exitApp;
     * No just closes the dialog.
     */
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            default:
                return null;

            case 1: // EXIT CONFIRMATION DIALOG ..
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                                        .setMessage(R.string.exit_confirmation)
                                        .setTitle(R.string.exit_title)
                                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                exitApp(SignupLoginActivity.this);
                                            }
                                        }).setNegativeButton(R.string.no_button, null).create();
        }
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
        super.onDestroy();
    }

    /**
     * Back opens the exit confirmation. Every key returns false, so this method reports no key as
     * handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
        kmap.getNumber(keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(1);
            return false;
        }

        return false;
    }

    /**
     * Bound to the OK button. A blank username or password shows a toast and stops. Otherwise both
     * are committed, with the username also stored as "phone", before the registration broadcast
     * is sent. The flags are reset so that this attempt's response is tracked afresh.
     */
    public void onOk(View view) {

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        preferences.edit().putString("username", username)
                          .putString("password", password)
                          .putString("phone", username)
                          .commit();

        invalidLoginShown = false;
        responseReceived = false;
        startSipRegistration(SignupLoginActivity.this);
        // The dialog is shown only while resumed; it is dismissed when a registered or
        // invalid-login status arrives.
        if (!paused) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
        }
    }

    /**
     * Asks the splash screen by local broadcast to exit, then finishes this activity.
     */
    static void exitApp(SignupLoginActivity activity) {

        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

    static void startSipRegistration(SignupLoginActivity activity) {

        synchronized (activity) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("start_registration", "");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Leaving before any response wipes the stored username and password. For example, pressing OK
     * and then switching apps before the status broadcast arrives clears them.
     */
    protected void onPause() {

        super.onPause();
        paused = true;
        if (!responseReceived) {
            Log.i("login-test", "make credentials empty");
            preferences.edit().putString("username", "").putString("password", "").commit();
        } else {
            Log.i("login-test", "make credentials not empty");
        }
    }

    /**
     * Clears paused, so calls that show or dismiss the progress dialog take effect again.
     */
    protected void onResume() {

        super.onResume();
        paused = false;
    }

}
