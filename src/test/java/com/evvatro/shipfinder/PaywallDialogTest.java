/*
 * Robolectric tests of LandingpageDialog opened on the map screen and driven through the billing
 * stub. Owned subscriptions set the stored pro flag, listed prices fill the texts, a purchase
 * either goes through or is cancelled, and the close button appears after a delay. Each test
 * starts from a fresh map screen at use count 0, and the stub's static state is cleared
 * afterwards.
 */
package com.evvatro.shipfinder;

import static com.evvatro.shipfinder.MapScreenTest.prefs;
import static com.evvatro.shipfinder.MapScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.evvatro.shipfinder.Fragments.LandingpageDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaywallDialogTest {

    @After
    public void unpaid() {
        BillingClient.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map screen with the paywall opened from the banner. */
    private static LandingpageDialog open(RadarActivity activity) {
        // performClick calls the listener even while the banner is hidden, as it is at use count
        // 0.
        activity.findViewById(R.id.more_info).performClick();
        return (LandingpageDialog) MapScreenTest.paywall(activity);
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    private static String subscribed() {
        return MapScreenTest.logged("FirebaseAnalytics", "onboarding_user_subscribed");
    }

    /**
     * Owning only the monthly subscription is enough for the stored flag. With nothing owned, the
     * flag must be stored as false, since the default true would otherwise pass.
     */
    @Test
    public void ownedYearlyOrMonthlyDecidesStoredPro() {
        BillingClient.ownSubscription("marine_pro_monthly");
        open(start(0).get());
        assertTrue(prefs().getBoolean("concierge", false));

        BillingClient.reset();
        open(start(0).get());
        assertFalse(prefs().getBoolean("concierge", true));
    }

    @Test
    public void listedPricesFillTheTexts() {
        RadarActivity activity = start(0).get();
        LandingpageDialog dialog = open(activity);
        TextView description = dialog.getView().findViewById(R.id.trial_description);
        TextView alternative = dialog.getView().findViewById(R.id.btn_start_alt_trial);
        // With no prices listed, a dash stands where each price goes: spaced on both sides in the
        // description, with only a leading space in the alternative.
        assertEquals(activity.getString(R.string.trial_desc_1) + " - " + activity.getString(R.string.trial_desc_2), description.getText().toString());
        assertEquals(activity.getString(R.string.alternative_subscription) + " -" + activity.getString(R.string.alternative_subscription2), alternative.getText().toString());

        BillingClient.listProduct("marine_pro_yearly", "19,99 €");
        BillingClient.listProduct("marine_pro_monthly", "2,99 €");
        // A fresh start and dialog, so the products listed just above are queried.
        dialog = open(start(0).get());
        description = dialog.getView().findViewById(R.id.trial_description);
        alternative = dialog.getView().findViewById(R.id.btn_start_alt_trial);
        // The yearly price comes after a space, while the monthly price is placed with no added
        // spaces.
        assertEquals(activity.getString(R.string.trial_desc_1) + " 19,99 €" + activity.getString(R.string.trial_desc_2), description.getText().toString());
        assertEquals(activity.getString(R.string.alternative_subscription) + "2,99 €" + activity.getString(R.string.alternative_subscription2), alternative.getText().toString());
        assertTrue((alternative.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }

    @Test
    public void purchaseStoresProLogsAcknowledgesAndRecreates() {
        BillingClient.listProduct("marine_pro_yearly", "19,99 €");
        BillingClient.listProduct("marine_pro_monthly", "2,99 €");
        ActivityController<RadarActivity> controller = start(0);
        RadarActivity activity = controller.get();
        // Only the next billing flow succeeds, because the stub clears the flag once it is used.
        BillingClient.letNextPurchaseThrough();
        click(open(activity), R.id.btn_start_trial);
        assertTrue(prefs().getBoolean("concierge", false));
        assertEquals("onboarding_user_subscribed Bundle[{referral_source=Banner referral, subscription_type=yearly}]", subscribed());
        // The stub's owned list is static, so a newly built client sees the purchase. It is the
        // first entry because nothing was owned before.
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).isAcknowledged());
        // A different instance shows that the purchase recreated the activity.
        assertNotEquals(activity, controller.get());

        // logged returns the first match, so the yearly event is cleared before the monthly one is
        // checked.
        ShadowLog.reset();
        BillingClient.letNextPurchaseThrough();
        click(open(start(0).get()), R.id.btn_start_alt_trial);
        assertEquals("onboarding_user_subscribed Bundle[{referral_source=Banner referral, subscription_type=monthly}]", subscribed());
    }

    @Test
    public void cancelShowsSnackbarWhoseActionRetriesYearly() {
        BillingClient.listProduct("marine_pro_yearly", "19,99 €");
        RadarActivity activity = start(0).get();
        LandingpageDialog dialog = open(activity);
        click(dialog, R.id.btn_start_trial);
        // The snackbar is shown in the dialog's window, so that window is searched rather than the
        // activity's.
        View window = dialog.getDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, activity.getString(R.string.user_canceled), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertNull(subscribed());

        BillingClient.letNextPurchaseThrough();
        // The action must retry the yearly purchase, which now goes through.
        window.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertTrue(subscribed().endsWith("subscription_type=yearly}]"));
    }

    @Test
    public void closeShowsAfterThreeSecondsAndDismisses() {
        RadarActivity activity = start(0).get();
        LandingpageDialog dialog = open(activity);
        View close = dialog.getView().findViewById(R.id.close_landingpage);
        // idleFor advances the paused looper's clock and runs the tasks that fall due. The close
        // button must appear between 2900 and 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        idle();
        // Dismissing removes the fragment, so the tag lookup gives null.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_landingpage"));
    }
}
