/*
 * Tests RootActivity with the framework's own tab code running under Robolectric. It checks the
 * five tabs, the placeholder text of non-rate tabs, RateActivityYes hosted as the rate tab's child
 * with RootActivity as parent, and the switchTo methods. It also checks that each tab button on
 * RateDetailsActivity, through the result it returns to RateActivityYes, makes the matching root
 * tab current. The Config list installs the empty shadows plus ChildActivity and NoSdkSandbox in
 * place of Robolectric's defaults for those classes.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.speedvoiz.yesdial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own tab shadows create no tabs and no child activities: the empty shadows below
 * put the framework's real TabHost, TabActivity and ActivityGroup code back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RootActivityTest.RealTabHost.class, RootActivityTest.RealTabSpec.class,
        RootActivityTest.RealActivityGroup.class, RootActivityTest.RealTabActivity.class,
        RootActivityTest.ChildActivity.class, RootActivityTest.NoSdkSandbox.class})
public class RootActivityTest {

    // With no @Implementation methods, every TabHost method runs framework code; extending
    // ShadowViewGroup keeps Robolectric's ViewGroup shadow for inherited methods.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // RealTabActivity to RealActivityGroup to ChildActivity mirrors TabActivity to ActivityGroup
    // to Activity, so the getParent override also covers tab and group activities.
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ChildActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** getParent() falls back to the parent that the real LocalActivityManager sets. */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        public Activity getParent() {
            Activity parent = super.getParent();
            // Reads the framework's "mParent" field by reflection when the shadow reports no
            // parent, which is where the real LocalActivityManager stores the child's parent.
            return parent != null ? parent : ReflectionHelpers.<Activity>getField(activity, "mParent");
        }
    }

    // isInAndroidSdk is false because this class is not in the public SDK.
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Answering false for every intent means no intent is treated as an SDK sandbox
            // activity intent.
            return false;
        }
    }

    private RootActivity root;
    private TabHost tabs;

    @Before
    public void setUp() {
        TestSupport.useLocalServers();
        // setupActivity runs the full lifecycle, so all tabs exist before any test.
        root = Robolectric.setupActivity(RootActivity.class);
        tabs = root.getTabHost();
    }

    @Test
    public void rateTabHostsTheRateListAndSwitchToMakesATabCurrent() {
        // Five tabs, in the order RootActivity adds them.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTabByTag("recent");
        // A placeholder tab's view is the TextView showing its own tag.
        assertEquals("recent", ((TextView) tabs.getCurrentView()).getText().toString());

        tabs.setCurrentTabByTag("rate");
        // ActivityGroup's getCurrentActivity returns the child activity behind the current tab.
        RateActivityYes rate = (RateActivityYes) root.getCurrentActivity();
        // Holds only because of ChildActivity's getParent fallback.
        assertSame(root, rate.getParent());

        root.switchToDialpad();
        assertEquals("dialpad", tabs.getCurrentTabTag());
        root.switchToRecent();
        assertEquals("recent", tabs.getCurrentTabTag());
        root.switchToContacts();
        assertEquals("contact", tabs.getCurrentTabTag());
        root.switchToMore();
        assertEquals("more", tabs.getCurrentTabTag());
    }

    @Test
    public void rateDetailsTabBarSwitchesTheRootTab() {
        tabs.setCurrentTabByTag("rate");
        RateActivityYes rate = (RateActivityYes) root.getCurrentActivity();
        ListView list = rate.findViewById(R.id.country_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A child's start request goes through its parent, so the intent lands in RootActivity's
        // shadow queue rather than the child's.
        Intent request = shadowOf((Activity) root).getNextStartedActivity();
        assertEquals(RateDetailsActivity.class.getName(), request.getComponent().getClassName());

        // Parallel arrays: pressing buttons[i] must leave tab tabsShown[i] current; both tab_rate
        // and imageIconBack stay on "rate".
        int[] buttons = {R.id.tab_rate, R.id.imageIconBack, R.id.tab_dialpad, R.id.tab_history, R.id.tab_contact, R.id.tab_more};
        String[] tabsShown = {"rate", "rate", "dialpad", "recent", "contact", "more"};
        for (int i = 0; i < buttons.length; i++) {
            // A new details screen is built for each button because each click finishes it.
            RateDetailsActivity details = Robolectric.buildActivity(RateDetailsActivity.class, request).setup().get();
            details.findViewById(buttons[i]).performClick();
            assertTrue(details.isFinishing());
            // The result is handed to the rate child by hand, as the parent would dispatch it; the
            // child then switches the root tab.
            shadowOf(rate).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            assertEquals(tabsShown[i], tabs.getCurrentTabTag());
        }
    }
}
