/*
 * Robolectric tests of OnboardingActivity's four-page pager. The page buttons and the back key
 * move between pages, and leaving through the last page, the paywall, must start RadarActivity and
 * finish onboarding. Purchases go through the billing stub, whose static state is cleared after
 * each test.
 */
package com.evvatro.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @After
    public void unpaid() {
        BillingClient.reset();
    }

    /**
     * Idles the main looper so page switches and posted callbacks finish before the asserts.
     */
    private static void click(OnboardingActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRadarStartedAndFinished(OnboardingActivity activity) {
        assertEquals(RadarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsMoveOnAndBackStepsBack() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        click(activity, R.id.btn_ob_1);
        assertEquals(1, pager.getCurrentItem());
        click(activity, R.id.btn_ob_2);
        assertEquals(2, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        // Back from page 1 goes to page 0, and back on page 0 finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Jumps straight to page 2 without pressing the earlier buttons.
        activity.pageSwitch(2);
        click(activity, R.id.btn_ob_3);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // On page 3, the paywall, back does not step back but ends onboarding.
        activity.onBackPressed();
        assertRadarStartedAndFinished(activity);
    }

    @Test
    public void paywallCloseEndsOnboarding() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.pageSwitch(3);
        // The close runs LandingpageFragment's listener, whose pageSwitch(-1) must start the map
        // and finish.
        click(activity, R.id.close_landingpage);
        assertRadarStartedAndFinished(activity);
    }

    @Test
    public void paywallPurchaseStoresProAndEndsOnboarding() {
        BillingClient.listProduct("marine_pro_yearly", "€19.99");
        BillingClient.letNextPurchaseThrough();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.pageSwitch(3);
        // The stub posts its connection and product replies on the main looper. Idling delivers
        // them before the trial button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.btn_start_trial);
        assertTrue(MapScreenTest.prefs().getBoolean("concierge", false));
        assertRadarStartedAndFinished(activity);
    }
}
