/*
 * Puts text into the activity's info TextView when run, letting RateActivityYes post balance
 * updates to its Handler instead of setting views directly.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.speedvoiz.yesdial.R;

class UpdateTextRunnable implements Runnable {
    final RateActivityYes activity;
    final CharSequence text;

    UpdateTextRunnable(RateActivityYes activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.info)).setText(text);
    }
}
