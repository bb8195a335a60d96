package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.speedvoiz.yesdial.R;

class InfoRunnable implements Runnable {
	
	final CharSequence text;
	final RateDetailsActivity outerActivity;
	
	InfoRunnable(RateDetailsActivity activity, CharSequence infoText) {
		outerActivity = activity;
		text = infoText;
	}
	
	public void run() {

		TextView infoText = (TextView) outerActivity.findViewById(R.id.info);
		infoText.setText(text);
	}
}
