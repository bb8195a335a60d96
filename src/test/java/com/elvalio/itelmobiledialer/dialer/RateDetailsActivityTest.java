/*
 * Tests RateDetailsActivity, which loads rates for the "countryName" extra from the billing server
 * in the background and fills a voice list and an SMS list, each with its own empty-text view.
 * Tests poll with waitFor until the result shows, then check row contents, counts and which empty
 * text is visible. Other tests point "billing_server" at a failing or silent port to cover loads
 * that fail or never finish.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.speedvoiz.yesdial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Rates from the billing stand-in; its rows are in stubs/rates.csv. */
@RunWith(RobolectricTestRunner.class)
public class RateDetailsActivityTest {

    private RateDetailsActivity details;

    @Before
    public void setUp() {
        TestSupport.useLocalServers();
    }

    private void open(String country) {
        details = Robolectric.buildActivity(RateDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RateDetailsActivity.class).putExtra("countryName", country))
                .setup().get();
        // The title shows the country as soon as setup returns, before any rates arrive.
        assertEquals(country, ((TextView) details.findViewById(R.id.country_name)).getText().toString());
    }

    private ListView list(int id) {
        return details.findViewById(id);
    }

    private int visibility(int id) {
        return details.findViewById(id).getVisibility();
    }

    private void assertRow(ListView list, int position, String code, String name, String rate) {
        // Rows are inflated fresh through getView with a null convertView.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(code, ((TextView) row.findViewById(R.id.country_code)).getText().toString());
        assertEquals(name, ((TextView) row.findViewById(R.id.country_name)).getText().toString());
        assertEquals(rate, ((TextView) row.findViewById(R.id.call_rate)).getText().toString());
    }

    @Test
    public void voiceAndSmsRatesFillTheirLists() throws Exception {
        open("Bangladesh");
        // The adapter stays null until rows arrive, so a non-null adapter means the load has
        // finished.
        waitFor("the rates", () -> list(R.id.rates_list).getAdapter() != null);
        assertEquals(2, list(R.id.rates_list).getAdapter().getCount());
        // Row 1 is the mobile prefix; the rate shows three decimals, "0.030".
        assertRow(list(R.id.rates_list), 1, "88017", "Bangladesh Mobile", "0.030");
        assertEquals(1, list(R.id.sms_rates_list).getAdapter().getCount());
        // SMS rows use the same row layout ids as voice rows.
        assertRow(list(R.id.sms_rates_list), 0, "SMS880", "Bangladesh SMS", "0.050");
        assertEquals(View.GONE, visibility(R.id.emptyListText));
        assertEquals(View.GONE, visibility(R.id.smsEmptyListText));
    }

    @Test
    public void voiceRatesOnlyShowTheSmsEmptyText() throws Exception {
        open("United Kingdom");
        // United Kingdom has voice rows but no SMS rows, so only the SMS empty text should appear.
        waitFor("the SMS empty text", () -> visibility(R.id.smsEmptyListText) == View.VISIBLE);
        assertEquals(2, list(R.id.rates_list).getAdapter().getCount());
        assertEquals(View.GONE, visibility(R.id.emptyListText));
    }

    @Test
    public void noRowsOrNoServerShowTheEmptyText() throws Exception {
        open("Chad");
        waitFor("the empty text", () -> visibility(R.id.emptyListText) == View.VISIBLE);
        // An empty result leaves the adapter unset rather than setting an empty adapter.
        assertNull(list(R.id.rates_list).getAdapter());

        // The request to this loopback port is expected to fail, and the failure must show the
        // same empty text as a country with no rows.
        TestSupport.preferences().edit().putString("billing_server", "127.0.0.1:9").commit();
        open("Bangladesh");
        waitFor("the empty text", () -> visibility(R.id.emptyListText) == View.VISIBLE);
        assertNull(list(R.id.rates_list).getAdapter());
    }

    @Test
    public void leavingWhileTheRatesLoadDismissesTheProgress() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is 1. The socket never accepts
        // or replies, so the load stays pending and the progress dialog stays up.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestSupport.preferences().edit().putString("billing_server", "127.0.0.1:" + silent.getLocalPort()).commit();
            ActivityController<RateDetailsActivity> controller = Robolectric.buildActivity(RateDetailsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), RateDetailsActivity.class).putExtra("countryName", "Chad")).setup();
            // The latest dialog is the progress that was shown during setup.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Destroying the screen mid-load must dismiss the progress dialog.
            controller.destroy();
            assertFalse(progress.isShowing());
        }
    }
}
