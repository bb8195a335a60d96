/*
 * Shows a searchable, letter-sectioned list of countries with flags and dialling codes, and opens
 * RateDetailsActivity for the chosen country. It also keeps a balance line and a
 * registration-status badge current. onCreate builds the list from intent arrays or from
 * CountryData, wires the click and search listeners, and posts the initial balance and status
 * through a Handler. It then registers updateReceiver with the local broadcast manager, and
 * onDestroy unregisters it. Later broadcasts reach updateBalance and updateRegistrationStatus,
 * which post UpdateTextRunnable and UpdateStatusBackgroundRunnable to the same handler. When the
 * details screen returns OK, its "switch" extra tells the parent RootActivity which tab to show.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.speedvoiz.yesdial.R;

import java.util.ArrayList;
import java.util.Locale;

public class RateActivityYes extends Activity {

    private EditText countrySearchEdit;
    private ListView countryList;
    private CountryAdapter adapter;

    private String[] countryNames;
    private String[] countryCodes;
    private int[] countryFlags;
    private ImageView flagImage;
    private EditText countryNameEdit;
    private EditText callRateEdit;
    /**
     * Set on item click from the matching CountryData entry, not from the adapter's arrays.
     */
    String countryCode;
    String countryName;
    private SharedPreferences prefs;
    /**
     * Created in onCreate before the receiver is registered; updateBalance and
     * updateRegistrationStatus post to it and need it non-null.
     */
    private Handler handler;

    public void updateBalance(String info) {
        // Posting rather than setting the view directly runs the update on the thread that created
        // the handler, the one running onCreate.
        handler.post(new UpdateTextRunnable(this, info));
    }

    public void updateRegistrationStatus(boolean active) {
        int bgId;
        if (active) {
            bgId = R.drawable.active;
        } else {
            bgId = R.drawable.inactive;
        }
        handler.post(new UpdateStatusBackgroundRunnable(this, bgId));
    }

    /**
     * If both keys are present, the balance key wins and the registration key is ignored. Intents
     * without extras are dropped.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                updateBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
        }
    };

    /**
     * Holds three parallel arrays where the same index describes one country; getCount uses only
     * the names array.
     */
    private class CountryAdapter extends BaseAdapter {
        private String[] countryNames;
        private int[] countryFlags;
        private String[] countryCodes;

        public CountryAdapter(String[] countryNames, int[] countryFlags, String[] countryCodes) {
            this.countryNames = countryNames;
            this.countryFlags = countryFlags;
            this.countryCodes = countryCodes;
        }

        /**
         * Copies the lists into arrays with a loop bounded by the names list. The flag and code
         * lists must therefore be at least as long as the names list.
         */
        public CountryAdapter(ArrayList<String> countryNames, ArrayList<Integer> countryFlags, ArrayList<String> countryCodes) {
            this.countryNames = new String[countryNames.size()];
            this.countryFlags = new int[countryFlags.size()];
            this.countryCodes = new String[countryCodes.size()];
            for (int i = 0; i < countryNames.size(); ++i) {
                this.countryNames[i] = countryNames.get(i);
                this.countryFlags[i] = countryFlags.get(i);
                this.countryCodes[i] = countryCodes.get(i);
            }
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the country name String, which the item click listener casts back.
            return countryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated only when none is passed in. The holder is
            // stored as the tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.rate_country_list_row_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.countryNameView = (TextView) convertView.findViewById(R.id.country_name_textview);
                holder.flagView = (ImageView) convertView.findViewById(R.id.country_flag_imageview);
                holder.countryCodeView = (TextView) convertView.findViewById(R.id.country_code_textview);
                convertView.setTag(holder);
                holder.headerText = ((TextView) convertView.findViewById(R.id.header));
                holder.headerLayout = ((LinearLayout) convertView.findViewById(R.id.head));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // A section header is shown when the first letter differs from the previous row's
            boolean headersNeeded;
            // Example: for "Chad", "Chile", "Denmark", the header shows on Chad because it is at
            // position 0, hides on Chile (same letter), and shows on Denmark. A name starting with
            // a non-letter gets no header unless it is first or follows an empty name.
            if (position != 0) {
                String curr, prev;
                curr = countryNames[position];
                prev = countryNames[position - 1];
                if (prev.equalsIgnoreCase("")) {
                    headersNeeded = true;
                } else {
                    if (Character.isLetter(curr.toUpperCase(Locale.ENGLISH).charAt(0))) {
                        if (curr.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(prev.toUpperCase(Locale.ENGLISH).substring(0, 1))) {
                            headersNeeded = false;
                        } else {
                            headersNeeded = true;
                        }
                    } else {
                        headersNeeded = false;
                    }
                }
            } else {
                headersNeeded = true;
            }

            holder.showHeader = headersNeeded;
            String name = countryNames[position];
            holder.countryNameView.setText(name);
            holder.flagView.setImageResource(countryFlags[position]);
            holder.countryCodeView.setText("+" + countryCodes[position]);

            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                // The label is the upper-cased first letter, or "#" for a name starting with a
                // non-letter.
                if (Character.isLetter(name.charAt(0))) {
                    holder.headerText.setText(name.substring(0, 1).toUpperCase());
                } else {
                    holder.headerText.setText("#");
                }
            } else {
                // Hidden explicitly because a recycled row may still have its header visible from
                // an earlier position.
                holder.headerLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        LinearLayout headerLayout;
        boolean showHeader;
        TextView headerText;
        public TextView countryNameView;
        public ImageView flagView;
        public TextView countryCodeView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("rateDebug", "age");
        // Request code 1 is the RateDetailsActivity launch from the item click. The "switch"
        // values "recent", "contact", "dialpad" and "more" map to the matching RootActivity
        // methods. The casts require this activity to be hosted inside a RootActivity.
        switch (requestCode) {
            case 1:
                Log.d("rateDebug", "majhe");
                if (resultCode == RESULT_OK) {
                    Log.d("rateDebug", "majhe");
                    String value = data.getStringExtra("switch");
                    if (value.equals("recent"))
                        ((RootActivity) getParent()).switchToRecent();
                    else if (value.equals("contact"))
                        ((RootActivity) getParent()).switchToContacts();
                    else if (value.equals("dialpad"))
                        ((RootActivity) getParent()).switchToDialpad();
                    else if (value.equals("rate")) {
                        RootActivity parent = (RootActivity) getParent();
                    } else if (value.equals("more"))
                        ((RootActivity) getParent()).switchToMore();
                }
                break;
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only runs the normal back behaviour.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        setContentView(R.layout.rate_imurex);

        prefs = getSharedPreferences("MobileDialer",
                MODE_PRIVATE);
        prefs.getString("username",
                "");
        flagImage = (ImageView) findViewById(R.id.flag);
        callRateEdit = (EditText) findViewById(R.id.call_rate);
        countryNameEdit = (EditText) findViewById(R.id.country_name);
        countrySearchEdit = (EditText) findViewById(R.id.country_search_edittext);
        countryList = (ListView) findViewById(R.id.country_list);


        // The intent arrays are optional. If names are missing or empty, the full CountryData list
        // is used. Otherwise a flag is looked up for each code, so country_codes must be at least
        // as long as country_names.
        countryNames = getIntent().getStringArrayExtra("country_names");
        countryCodes = getIntent().getStringArrayExtra("country_codes");
        if ((countryNames == null) || (countryNames.length == 0)) {
            adapter = new CountryAdapter(CountryData.countryNames, CountryData.flagIds, CountryData.countryCodes);
        } else {
            countryFlags = new int[countryNames.length];
            for (int i = 0; i < countryNames.length; i++) {
                countryFlags[i] = CountryData.flagForCode(countryCodes[i]);
            }
            adapter = new CountryAdapter(countryNames, countryFlags, countryCodes);
        }

        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Maps the clicked name back to its CountryData index by exact match. The flag,
                // code and name then come from that index, whether the list came from the intent
                // or from a search.
                countryName = (String) countryList.getAdapter().getItem(position);
                int i = 0;
                for (i = 0; i < CountryData.countryNames.length; i++) {
                    if (countryName.equals(CountryData.countryNames[i])) {
                        break;
                    }
                }
                flagImage.setImageResource(CountryData.flagIds[i]);
                countryCode = CountryData.countryCodes[i];
                countryName = CountryData.countryNames[i];
                // Both fields are cleared before the details screen opens.
                callRateEdit.setText("");
                countryNameEdit.setText("");

                Intent intent = new Intent(getApplicationContext(), RateDetailsActivity.class);
                intent.putExtra("countryName", countryName);
                startActivityForResult(intent, 1);
            }
        });

        countrySearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Case-insensitive prefix search: typing "ca" keeps "Cambodia" and "Canada" but
                // not "Africa". Names shorter than the query are skipped so subSequence stays in
                // range. An empty query matches every country.
                int length = countrySearchEdit.getText().length();
                ArrayList<String> countryNames = new ArrayList<String>();
                ArrayList<Integer> flagIds = new ArrayList<Integer>();
                ArrayList<String> countryCodes = new ArrayList<String>();
                countryNames.clear();
                flagIds.clear();
                countryCodes.clear();
                for (int i = 0; i < CountryData.countryNames.length; i++) {
                    if (length <= CountryData.countryNames[i].length()) {
                        String countrySearch = countrySearchEdit.getText().toString();
                        String matchString = (String) (CountryData.countryNames[i]).subSequence(0, length);
                        if (countrySearch.equalsIgnoreCase(matchString)) {
                            Log.d("rateDebug", "rateDebug in rate" + i);
                            countryNames.add(CountryData.countryNames[i]);
                            flagIds.add(CountryData.flagIds[i]);
                            countryCodes.add(CountryData.countryCodes[i]);
                        }
                    }
                }

                // A new adapter is built on each change, always filtered from the full CountryData
                // list, even when the first list came from the intent.
                countryList.setAdapter(new CountryAdapter(countryNames, flagIds, countryCodes));
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The handler must exist before these posts. The initial balance comes from
        // ITelMobileDialerGUI.balanceInfo and the initial status from SIPProvider.isRegistered;
        // later broadcasts replace both.
        handler = new Handler();
        handler.post(new UpdateTextRunnable(this, ITelMobileDialerGUI.balanceInfo));
        int bgId;
        if (SIPProvider.isRegistered) {
            bgId = R.drawable.active;
        } else {
            bgId = R.drawable.inactive;
        }
        handler.post(new UpdateStatusBackgroundRunnable(this, bgId));
        // Registered last, after the handler exists, because the receiver's callbacks post to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate so the receiver no longer gets broadcasts
        // after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed and consumed. Every other key returns false
        // without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
