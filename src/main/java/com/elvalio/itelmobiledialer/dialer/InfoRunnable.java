/*
 * Holds a text and, when run, writes it into the activity's info TextView, so a Handler can apply
 * the text on its thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.speedvoiz.yesdial.R;

class InfoRunnable implements Runnable {
	
	final CharSequence text;
	final RateDetailsActivity activity;
	
	InfoRunnable(RateDetailsActivity activity, CharSequence infoText) {
		this.activity = activity;
		text = infoText;
	}
	
	public void run() {

		TextView infoText = (TextView) activity.findViewById(R.id.info);
		infoText.setText(text);
	}
}
