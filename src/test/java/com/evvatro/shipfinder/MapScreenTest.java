/*
 * Robolectric tests of RadarActivity, the map screen reached after the privacy step. Each test
 * seeds the shared_pref preferences, builds the activity through its full start-up, plays the
 * WebView's page callbacks by hand, and then checks which views show, which URLs were loaded and
 * what was stored. The other test classes also use the static helpers prefs, start, logged and
 * paywall, so changing them affects those tests too.
 */
package com.evvatro.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * The preferences that tests seed before a start and read back afterwards.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    }

    /** A later start: the privacy screen was passed, the stored use count is useCount. */
    static ActivityController<RadarActivity> start(int useCount) {
        // commit writes synchronously, so both values are stored before setup builds the activity
        // and reads them.
        prefs().edit().putBoolean("firstTime", false).putInt("use_count", useCount).commit();
        // setup takes the activity through create, start and resume. The controller is returned so
        // a test can pause the activity or fetch a recreated instance.
        return Robolectric.buildActivity(RadarActivity.class).setup();
    }

    /**
     * Gives the client the activity installed on its WebView. No page really loads here, so tests
     * call the client's callbacks themselves.
     */
    private static WebViewClient client(RadarActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.myWebView)).getWebViewClient();
    }

    private static void finishPage(RadarActivity activity) {
        client(activity).onPageFinished(activity.findViewById(R.id.myWebView), "https://www.myshiptracking.com/");
    }

    private static int visibility(RadarActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The shadow records every loadUrl argument, including javascript: URLs, so after a style
     * injection this no longer gives the page address.
     */
    private static String lastUrl(RadarActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.myWebView)).getLastLoadedUrl();
    }

    @Test
    public void finishedPageShowsMapInjectsStyleAndPauseCountsUse() {
        ActivityController<RadarActivity> controller = start(1);
        RadarActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.myWebView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("https://www.myshiptracking.com/", lastUrl(activity));
        assertEquals(View.GONE, webView.getVisibility());

        finishPage(activity);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, visibility(activity, R.id.review_fragment));
        assertEquals(View.VISIBLE, visibility(activity, R.id.my_toolbar));
        assertEquals(View.VISIBLE, visibility(activity, R.id.banner_view));
        assertEquals(View.GONE, visibility(activity, R.id.splash_screen));
        // The style is injected as a javascript: URL loaded after the page, so it becomes the last
        // URL.
        assertTrue(lastUrl(activity).startsWith("javascript:(function() {var css = "));

        controller.pause();
        // One pause raises the stored count by one: seeded 1, stored 2.
        assertEquals(2, prefs().getInt("use_count", 0));
    }

    @Test
    @Config(qualifiers = "de")
    public void languageInTheListLoadsItsPath() {
        assertEquals("https://www.myshiptracking.com/de", lastUrl(start(0).get()));
    }

    @Test
    public void bannerShowsAtUseCountsOneSixEleven() {
        // The two arrays pair up by index: the banner must show at counts 1, 6 and 11 and stay
        // hidden at 0 and 2. No activity is paused, so each seeded count stays as set.
        int[] counts = {0, 1, 2, 6, 11};
        boolean[] shown = {false, true, false, true, true};
        for (int i = 0; i < counts.length; i++) {
            RadarActivity activity = start(counts[i]).get();
            finishPage(activity);
            assertEquals("use count " + counts[i], shown[i], visibility(activity, R.id.banner_view) == View.VISIBLE);
        }
    }

    @Test
    public void loadErrorShowsErrorPageAndReloadRecreates() {
        ActivityController<RadarActivity> controller = start(0);
        RadarActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.myWebView);
        // A host lookup failure reported before the page finishes must win over the later finish:
        // the map stays hidden and the error page shows.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", "https://www.myshiptracking.com/");
        finishPage(activity);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, visibility(activity, R.id.error_page));
        assertEquals(View.GONE, visibility(activity, R.id.splash_screen));

        activity.findViewById(R.id.reload).performClick();
        // Lets the work that the reload click posted on the main thread run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
        // The test expects the controller to hand back the new instance, whose recreated field is
        // true.
        assertTrue(controller.get().recreated);
        // The default true means this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("recreated", true));
    }

    /** The first message logged under tag that starts with start, or null. */
    static String logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return item.msg;
        }
        // Callers use the null to check that a message was never logged.
        return null;
    }

    static Fragment paywall(RadarActivity activity) {
        // Fragment transactions commit asynchronously, so the looper is idled before the lookup. A
        // null result means no paywall is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_landingpage");
    }

    @Test
    public void toolbarSharesOpensPaywallAndInfo() {
        RadarActivity activity = start(0).get();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.action_share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // %3D and %26 are the URL-encoded = and &, which keep the whole referrer a single query
        // parameter.
        assertEquals(activity.getString(R.string.backlink) + " http://play.google.com/store/apps/details?id=com.evvatro.shipfinder"
                        + "&referrer=utm_source%3Dappreferral%26utm_content%3Dtoolbarclick",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // get(0) means the share must be the first analytics event logged since the start.
        assertEquals("shared_app", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);

        toolbar.getMenu().performIdentifierAction(R.id.action_pro, 0);
        assertEquals("Toolbar click", paywall(activity).getArguments().getString("referrer"));

        toolbar.getMenu().performIdentifierAction(R.id.action_info, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        ArrayList<View> found = new ArrayList<>();
        info.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.faq), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void bannerOpensPaywallAndCloses() {
        // At use count 1 the banner shows.
        RadarActivity activity = start(1).get();
        finishPage(activity);
        View banner = activity.findViewById(R.id.banner_view);
        banner.findViewById(R.id.more_info).performClick();
        assertEquals("Banner referral", paywall(activity).getArguments().getString("referrer"));
        banner.findViewById(R.id.close_landingpage).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
