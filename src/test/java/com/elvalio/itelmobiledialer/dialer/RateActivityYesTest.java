/*
 * Tests the country list screen RateActivityYes. By default it lists CountryData with flag,
 * "+code" and a letter header on the first row of each letter; it can also list countries passed
 * in "country_names" and "country_codes" extras. The tests also cover prefix search that ignores
 * case, a pick that starts RateDetailsActivity for result with request code 1, and onBack
 * finishing the screen. open rebuilds the activity so a test can swap in another intent, and
 * assertRow inflates a row through the adapter to inspect it.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.CountryData;
import com.speedvoiz.yesdial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RateActivityYesTest {

    private RateActivityYes rate;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.useLocalServers();
        // An intent without extras gives the full CountryData list.
        open(new Intent(RuntimeEnvironment.getApplication(), RateActivityYes.class));
    }

    private void open(Intent intent) {
        // setup drives the activity through create, start and resume so its views and adapter
        // exist.
        rate = Robolectric.buildActivity(RateActivityYes.class, intent).setup().get();
        list = rate.findViewById(R.id.country_list);
    }

    /** Checks a row's name, "+code", flag and letter header (null: no header). */
    private void assertRow(int position, String name, String code, int flag, String header) {
        // A null convertView makes the adapter inflate a fresh row each time, so no state leaks
        // between checks.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.country_name_textview)).getText().toString());
        assertEquals("+" + code, ((TextView) row.findViewById(R.id.country_code_textview)).getText().toString());
        ImageView flagView = row.findViewById(R.id.country_flag_imageview);
        // Robolectric's drawable shadow records the resource id the drawable came from, which
        // identifies the flag.
        assertEquals(flag, shadowOf(flagView.getDrawable()).getCreatedFromResId());
        View head = row.findViewById(R.id.head);
        // The header shows only on a row that starts a new letter: Afghanistan shows "A", Albania
        // none.
        assertEquals(header == null ? View.GONE : View.VISIBLE, head.getVisibility());
        if (header != null) {
            assertEquals(header, ((TextView) row.findViewById(R.id.header)).getText().toString());
        }
    }

    @Test
    public void listsEveryCountryWithFlagCodeAndLetterHeaders() {
        // The counts are equal, so no country is dropped by default.
        assertEquals(CountryData.countryNames.length, list.getAdapter().getCount());
        assertRow(0, "Afghanistan", "93", R.drawable.flag_af, "A");
        assertRow(1, "Albania", "355", R.drawable.flag_al, null);
        // The index is looked up rather than fixed, so the check holds wherever Bahamas sits; it
        // must be the first "B" row, with code "1242".
        assertRow(Arrays.asList(CountryData.countryNames).indexOf("Bahamas"), "Bahamas", "1242", R.drawable.flag_bs, "B");
    }

    @Test
    public void listsTheCountriesGivenInTheIntentWithTheirFlags() {
        open(new Intent(rate, RateActivityYes.class)
                .putExtra("country_names", new String[] {"Bangladesh", "United Kingdom"})
                .putExtra("country_codes", new String[] {"880", "44"}));
        assertEquals(2, list.getAdapter().getCount());
        assertRow(0, "Bangladesh", "880", R.drawable.flag_bd, "B");
        // Headers follow the given list, so "U" comes right after "B" with nothing between.
        assertRow(1, "United Kingdom", "44", R.drawable.flag_gb, "U");
    }

    @Test
    public void searchKeepsNamesStartingWithTheText() {
        EditText search = rate.findViewById(R.id.country_search_edittext);
        // Mixed case shows the match ignores case; only Bangladesh starts with "ban".
        search.setText("bAN");
        assertEquals(1, list.getAdapter().getCount());
        assertRow(0, "Bangladesh", "880", R.drawable.flag_bd, "B");
        search.setText("");
        // Clearing the text restores the whole list.
        assertEquals(CountryData.countryNames.length, list.getAdapter().getCount());
    }

    @Test
    public void pickingACountryOpensItsRateDetails() {
        ((EditText) rate.findViewById(R.id.country_search_edittext)).setText("ban");
        ListAdapter adapter = list.getAdapter();
        // Position 0 of the filtered list must map to Bangladesh, not to Afghanistan at position 0
        // of the full list.
        list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        ShadowActivity.IntentForResult started = shadowOf(rate).getNextStartedActivityForResult();
        assertEquals(RateDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Bangladesh", started.intent.getStringExtra("countryName"));
        assertEquals(1, started.requestCode);
    }

    @Test
    public void backLeavesTheList() {
        // onBack takes a View argument, and null is accepted.
        rate.onBack(null);
        assertTrue(rate.isFinishing());
    }
}
