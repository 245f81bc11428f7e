/*
 * Robolectric tests of how a start sets pro status from owned purchases: the stored concierge
 * flag, the messaging topics logged, and whether ads and the splash show.
 */
package com.evvatro.shipfinder;

import static com.evvatro.shipfinder.MapScreenTest.logged;
import static com.evvatro.shipfinder.MapScreenTest.prefs;
import static com.evvatro.shipfinder.MapScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProStatusTest {

    @After
    public void unpaid() {
        BillingClient.reset();
    }

    private static String topics() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        // The newest topics message is the current state. With none logged, index -1 throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void ownedSubscriptionStoresProLeavesTopicsAndNextStartHasNoAds() {
        // Each of these three products alone makes the user pro. reset leaves only one product
        // owned, and seeding false proves that the start wrote true.
        for (String sku : new String[]{"marine_pro_yearly", "marine_pro_monthly", "ads_removal"}) {
            BillingClient.reset();
            BillingClient.ownSubscription(sku);
            prefs().edit().putBoolean("concierge", false).commit();
            start(0);
            assertTrue(sku, prefs().getBoolean("concierge", false));
            assertEquals("topics []", topics());
        }

        // The last owned product stays owned. The logs are cleared so the ad checks see only the
        // next start.
        ShadowLog.reset();
        // For an unpaid user, use count 1 would show the banner.
        RadarActivity activity = start(1).get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.banner_view).getVisibility());
        assertNull(logged("Ads", "banner request"));
        assertNull(logged("Ads", "interstitial request"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
    }

    @Test
    public void nonPurchaserJoinsTheGeneralTopicAndGetsAds() {
        prefs().edit().putBoolean("concierge", true).commit();
        start(0);
        assertFalse(prefs().getBoolean("concierge", true));
        // Matches non-purchasers alone or as the first topic in a longer list.
        assertTrue(topics().matches("topics \\[non-purchasers(, .*)?]"));

        RadarActivity activity = start(0).get();
        assertNotNull(logged("Ads", "banner request"));
        assertNotNull(logged("Ads", "interstitial request"));
        assertEquals(View.GONE, activity.findViewById(R.id.splash_screen).getVisibility());
    }

    @Test
    @Config(qualifiers = "de")
    public void germanNonPurchaserJoinsOnlyTheGermanTopic() {
        // An unrelated product does not make the user pro. In German, only the German topic is
        // joined, not the general one.
        BillingClient.ownSubscription("other_product");
        start(0);
        assertEquals("topics [non-purchasers-german]", topics());
    }
}
