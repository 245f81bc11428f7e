/*
 * Robolectric test of the first start, before any preference is stored. The launcher activity
 * shows the privacy screen, whose continue button follows the consent box, and continuing stores
 * firstTime as false and hands over to OnboardingActivity.
 */
package com.evvatro.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScreenTest {

    @Test
    public void firstStartShowsPrivacyScreenAndContinueNeedsTheBox() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent from the manifest names RadarActivity, so the privacy screen is
        // reached through the map activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(RadarActivity.class.getName(), launch.getComponent().getClassName());
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, launch).setup().get();

        TextView link = activity.findViewById(R.id.tv_link);
        CheckBox box = activity.findViewById(R.id.checkBox_pr);
        Button next = activity.findViewById(R.id.pr_continue);
        // Each text must be Spanned and carry exactly one link span; a plain string would fail the
        // cast.
        assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
        assertEquals(1, ((Spanned) box.getText()).getSpans(0, box.length(), URLSpan.class).length);
        assertFalse(next.isEnabled());
        box.setChecked(true);
        assertTrue(next.isEnabled());
        // Unchecking disables the button again, so it follows the box both ways.
        box.setChecked(false);
        assertFalse(next.isEnabled());
        box.setChecked(true);

        next.performClick();
        // The default true makes this pass only if false was stored.
        assertFalse(MapScreenTest.prefs().getBoolean("firstTime", true));
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
