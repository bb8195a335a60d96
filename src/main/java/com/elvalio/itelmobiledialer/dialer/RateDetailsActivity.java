/*
 * Shows the voice and SMS rates for one country, named by the "countryName" extra of the starting
 * intent. onCreate builds a checkRate URL from the stored billing server and username and starts
 * RateFetchTask on the thread pool. The task shows a progress dialog, reads the whole HTTP body
 * off the main thread, then on the main thread splits it into rows and fills two ListViews through
 * RateListAdapter. A local broadcast receiver keeps the balance text and registration icon current
 * while the screen is open. Tab clicks finish the activity with a "switch" extra that tells the
 * caller which tab to show.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.speedvoiz.yesdial.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RateDetailsActivity extends Activity {
	
	/**
	 * Created in onCreate on the main thread, so runnables posted through it run on the UI thread;
	 * setInfo and updateRegistrationStatus need it set first.
	 */
	private Handler handler;
	private SharedPreferences preferences;
	/**
	 * Set by showProgress and cleared by hideProgress, which is why hideProgress can run from both
	 * onPostExecute and onDestroy without dismissing twice.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask<Void, Void, String> rateFetchTask;
	TextView countryNameView;
	private ListView ratesListView;
	private ListView smsRatesListView;
	/**
	 * Built once in onCreate before the task starts; doInBackground reads it and skips the request
	 * when it is null.
	 */
	public String rateUrl = "";
	private String username = "";
	private TextView emptyRatesText = null;
	private TextView emptySmsText = null;
	private String logTag = "RateDetailsActivity";
	private String countryName;
	/**
	 * Parallel lists: index i of the name, code and rate lists always describes the same row,
	 * because onPostExecute adds to all three together. Ordinary rows go in the voice lists, and
	 * rows whose code starts with SMS go in the SMS lists.
	 */
	ArrayList<String> voiceCountryNames = new ArrayList<String>();
	ArrayList<String> voiceCountryCodes = new ArrayList<String>();
	ArrayList<String> voiceRates = new ArrayList<String>();
	ArrayList<String> smsCountryNames = new ArrayList<String>();
	ArrayList<String> smsCountryCodes = new ArrayList<String>();
	ArrayList<String> smsRates = new ArrayList<String>();
	
	/**
	 * Keeps a row's three TextViews in the row view's tag, so a recycled row needs no findViewById
	 * calls.
	 */
	private static class RowViewHolder {
		public TextView nameView;
		public TextView codeView;
		public TextView rateView;
	}

	/**
	 * Read-only adapter over three arrays of the same length; each row shows the name, code and
	 * rate at the same position.
	 */
	private class RateListAdapter extends BaseAdapter {
		
		private String[] callRates;
		private String[] countryCodes;
		private String[] countryNames;

		
		/**
		 * Copies the lists into arrays, so later additions to the activity's lists don't change an
		 * adapter already set. The loop runs over the size of countryNames and indexes the other
		 * two lists with it, so all three must be the same length.
		 */
		public RateListAdapter(ArrayList<String> countryNames,
				ArrayList<String> countryCodes, ArrayList<String> callRates) {
			this.countryNames = new String[countryNames.size()];
			this.countryCodes = new String[countryCodes.size()];
			this.callRates = new String[callRates.size()];
			int i;
			for (i=0; i<countryNames.size(); i++) {
				this.countryNames[i] = countryNames.get(i);
				this.countryCodes[i] = countryCodes.get(i);
				this.callRates[i] = callRates.get(i);
			}
		}
		
		public int getCount() {
			return countryNames.length;
		}
		
		public Object getItem(int position) {
			return countryNames[position];
		}
		
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and tags a row only when no recycled view is given; in either case the holder
		 * from the tag is refilled for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.rate_country_row_smart, null);
				
				RowViewHolder holder = new RowViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.country_name);
				holder.codeView = (TextView) convertView.findViewById(R.id.country_code);
				holder.rateView = (TextView) convertView.findViewById(R.id.call_rate);
				convertView.setTag(holder);
			}
			
			RowViewHolder holder = (RowViewHolder) convertView.getTag();
			holder.nameView.setText(countryNames[position]);
			holder.codeView.setText(countryCodes[position]);
			holder.rateView.setText(callRates[position]);
			
			return convertView;
		}
	}

	/**
	 * Listens on the dialpad local broadcast filter. A balance extra replaces the info text;
	 * otherwise a registration extra sets the status icon. Only one of the two is handled per
	 * intent, and balance wins when both are present.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent updateIntent) {
			Bundle extras = updateIntent.getExtras();
			if (extras != null) {
				if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					setInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
		
	};
	
	/**
	 * Posts instead of setting directly, so the TextView is written on the handler's thread, which
	 * is the main thread.
	 */
	public void setInfo(String info) {
		
		handler.post(new InfoRunnable(this, info));
	}
	
	/**
	 * Refreshes the header with the stored "Display" value, or empty text if it is absent, and
	 * posts a change of the status icon's background to active or inactive.
	 */
	public void updateRegistrationStatus(boolean registered) {
		
		TextView usernameDisp = (TextView) findViewById(R.id.header);
		usernameDisp.setText(preferences.getString("Display", ""));
        
        final int drawableRes = registered ? R.drawable.active : R.drawable.inactive;

        handler.post(new Runnable() {

			public void run() {
				
				ImageView regStatView = (ImageView) findViewById(R.id.registration_status);
				regStatView.setBackgroundResource(drawableRes);
			}
		});
	}
	
	/**
	 * Bound to the tab and back views. Each tab returns RESULT_OK with a "switch" extra naming the
	 * tab; for example, the history tab sends "recent". The back icon finishes without setting a
	 * result.
	 */
	public void onClick(View view) {
		
		int id = view.getId();
		switch (id) {
		
		case R.id.tab_dialpad:
			Intent dialpadIntent = new Intent();
			dialpadIntent.putExtra("switch", "dialpad");
			setResult(RESULT_OK, dialpadIntent);
			finish();
			break;
		case R.id.tab_history:
			Intent historyIntent = new Intent();
			historyIntent.putExtra("switch", "recent");
			setResult(RESULT_OK, historyIntent);
			finish();
			break;
		case R.id.tab_contact:
			Intent intent = new Intent();
			intent.putExtra("switch", "contact");
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.imageIconBack:
			finish();
			break;
		case R.id.tab_rate:
			Intent rateIntent = new Intent();
			rateIntent.putExtra("switch", "rate");
			setResult(RESULT_OK, rateIntent);
			finish();
			break;
		case R.id.tab_more:
			Intent moreIntent = new Intent();
			moreIntent.putExtra("switch", "more");
			setResult(RESULT_OK, moreIntent);
			finish();
			break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_details_activity_new_update);

		// This is the same "MobileDialer" preferences file that the login screen writes the
		// username into.
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		username = preferences.getString("username","");
		
		handler = new Handler();
		// Shows the balance last kept in ITelMobileDialerGUI.balanceInfo until a balance broadcast
		// replaces it.
		handler.post(new InfoRunnable(this, ITelMobileDialerGUI.balanceInfo));
		
		// Sets the initial icon from SIPProvider.isRegistered; the receiver registered next
		// handles later changes.
		updateRegistrationStatus(SIPProvider.isRegistered);
		
		// Registered here and unregistered in onDestroy, so updates arrive for the whole life of
		// the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
	              new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		emptyRatesText = (TextView) findViewById(R.id.emptyListText);
		TextView mtuEmptyText = (TextView) findViewById(R.id.mtuEmptyListText);
		emptySmsText = (TextView) findViewById(R.id.smsEmptyListText);
		// Hidden until the fetch finishes with no voice rows.
		emptyRatesText.setVisibility(View.GONE);

		ratesListView = (ListView) findViewById(R.id.rates_list);
		ListView mtuRatesListView = (ListView) findViewById(R.id.mtu_rates_list);
		smsRatesListView = (ListView) findViewById(R.id.sms_rates_list);
		
		Intent intent = getIntent();
		countryName = intent.getStringExtra("countryName");
		
		countryNameView = (TextView) findViewById(R.id.country_name);
		countryNameView.setText(countryName);
		
		// Long names get a smaller text size; for example, a 25-character name is shown at size
		// 18.
		if (countryName.length() > 24) {
		    countryNameView.setTextSize(18);
        }
		
		// Percent-encodes the name so that it stays one query value; for example, a space becomes
		// %20 and an ampersand becomes %26.
		String encodedCountryName = Uri.encode(countryName);

		// The server host comes from the "billing_server" preference, with a fallback when it is
		// unset; username and country are passed as encoded query parameters.
		rateUrl = "http://" + preferences.getString("billing_server", "203.0.113.10") + "/billing/api/checkRate.jsp?username=" + Uri.encode(username) + "&country=" + encodedCountryName;
		System.out.println(rateUrl);
		// Runs on the thread pool executor instead of the default serial one, so it doesn't wait
		// behind other AsyncTasks.
		rateFetchTask = new RateFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * Unregisters the receiver, cancels a running fetch so that onPostExecute is not called on the
	 * destroyed views, and dismisses any open progress dialog.
	 */
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		rateFetchTask.cancel(true);
		hideProgress(this);
		super.onDestroy();
	}

	class RateFetchTask extends AsyncTask<Void, Void, String> {

		/**
		 * Reads the response line by line and joins the lines with no separator, so rows must be
		 * split on the "</br>" markers and not on newlines. Any failure, such as a bad URL or an
		 * HTTP error status, is logged and yields null. disconnect runs even when reading throws.
		 */
		protected String doInBackground(Void... params) {

			String str = null;
			try {
				if (rateUrl != null) {
					Log.d(logTag, "doInBackground: " + rateUrl);
					URL url = new URL(rateUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							Log.i("RateDetailsActivity", "line =" + line );
							builder.append(line);
						}
						reader.close();
						str = builder.toString();
					} finally {
						urlConnection.disconnect();
					}
				}
			} catch (Exception e) {
				Log.v("ERROR at doInBackground", e.getMessage(), e);
			}
			return str;
		}

		/**
		 * Runs on the main thread. A null or empty response shows the voice empty text. Otherwise
		 * each "</br>" row is split on commas, and rows with fewer than three fields are skipped.
		 * For example, "SMS33,France,0.05" goes to the SMS lists with code SMS33, and
		 * "33,France,0.02" goes to the voice lists. Fields after the third are ignored.
		 */
		protected void onPostExecute(String response) {

			hideProgress(RateDetailsActivity.this);
			if (response == null || response.length() == 0) {
				emptyRatesText.setVisibility(View.VISIBLE);
			} else {
				Log.i ("RateDetailsActivity", "response = " + response);
				// Rows are "code,name,rate"; rows whose code starts with "SMS" are SMS rates
				String[] rows = response.split("</br>");
				// An exception part way through keeps the rows already added; the voice empty text
				// is shown, and the lists are still checked below.
				try {
					for (String str : rows) {
						Log.i("RateDetailsActivity","str = " + str);
						String[] elements = str.split(",");
						if (elements.length < 3) {
							continue;
						}

                        if (elements[0].startsWith("SMS")) {
                            smsCountryNames.add(elements[1]);
                            smsCountryCodes.add(elements[0]);
                            smsRates.add(elements[2]);
                        } else {
                            voiceCountryNames.add(elements[1]);
                            voiceCountryCodes.add(elements[0]);
                            voiceRates.add(elements[2]);
                        }
					}
				} catch (Exception e) {
					System.out.println("xcption At response processing " + e.toString());
					emptyRatesText.setVisibility(View.VISIBLE);
				}
				// Each list gets an adapter only when it has rows; otherwise its empty text is
				// made visible.
				if (voiceRates.size()==0) {
					emptyRatesText.setVisibility(View.VISIBLE);
				} else { 
					ratesListView.setAdapter(new RateListAdapter(voiceCountryNames, voiceCountryCodes, voiceRates));
				}
				if (smsRates.size()==0) {
					emptySmsText.setVisibility(View.VISIBLE);
				} else {
					smsRatesListView.setAdapter(new RateListAdapter(smsCountryNames, smsCountryCodes, smsRates));
				}

			}
		}

		/**
		 * Runs on the main thread before doInBackground, so the dialog is already showing while
		 * the request runs.
		 */
		protected void onPreExecute() {
			showProgress(RateDetailsActivity.this);
		}
	}
	
	/**
	 * Shows an indeterminate dialog the user can cancel; cancelling hides the dialog but does not
	 * stop the fetch.
	 */
	private static void showProgress(RateDetailsActivity activity) {
		
		activity.progressDialog = ProgressDialog.show(activity,	"", "Wating for rate", true);
		activity.progressDialog.setCancelable(true);
	}
	
	/**
	 * The null check makes every call after the first do nothing, for example onPostExecute
	 * followed by onDestroy.
	 */
	private static void hideProgress(RateDetailsActivity activity) {
		
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
}
