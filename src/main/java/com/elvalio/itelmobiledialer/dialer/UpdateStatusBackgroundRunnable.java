/*
 * Sets the registration_status view's background to a drawable id, for posting on a
 * RateActivityYes Handler. The view is looked up when run executes, not at construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.speedvoiz.yesdial.R;

class UpdateStatusBackgroundRunnable implements Runnable {
    final RateActivityYes activity;
    final int backgroundResource;

    UpdateStatusBackgroundRunnable(RateActivityYes activity, int backgroundResource) {
        this.activity = activity;
        this.backgroundResource = backgroundResource;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.registration_status).setBackgroundResource(backgroundResource);
    }
}
