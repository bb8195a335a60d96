/*
 * Tab container that builds five tabs in a fixed order, keyed by tag. Only "rate" hosts an
 * activity, RateActivityYes, which the TabActivity runs as a child; every other tab shows a
 * TextView whose text is its tag. The switchTo methods select tabs by the same tag strings, so
 * renaming a tag means changing both the array and the matching method.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The tab screen: dialpad, recent, contact, rate and more. The rate tab hosts RateActivityYes;
 * the other tabs' screens are not part of this code and show a placeholder with their name.
 */
public class RootActivity extends TabActivity {

    /**
     * One factory serves all four placeholder tabs; the tag passed in becomes the view's text,
     * e.g. "recent".
     */
    private final TabHost.TabContentFactory placeholder = new TabHost.TabContentFactory() {

        @Override
        public View createTabContent(String tag) {
            TextView view = new TextView(RootActivity.this);
            view.setText(tag);
            return view;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        // The order of this array is the order of the tab indicators.
        for (String tag : new String[] {"dialpad", "recent", "contact", "rate", "more"}) {
            TabHost.TabSpec tab = tabHost.newTabSpec(tag).setIndicator(tag);
            if (tag.equals("rate")) {
                tab.setContent(new Intent(this, RateActivityYes.class));
            } else {
                tab.setContent(placeholder);
            }
            tabHost.addTab(tab);
        }
    }

    public void switchToDialpad() {
        getTabHost().setCurrentTabByTag("dialpad");
    }

    public void switchToRecent() {
        getTabHost().setCurrentTabByTag("recent");
    }

    public void switchToContacts() {
        getTabHost().setCurrentTabByTag("contact");
    }

    public void switchToMore() {
        getTabHost().setCurrentTabByTag("more");
    }
}
