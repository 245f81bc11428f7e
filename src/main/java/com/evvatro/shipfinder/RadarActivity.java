/*
 * Hosts the ship map: on first launch it shows a consent screen that leads to onboarding, and on
 * later launches it loads the tracking site in a WebView, restyles every finished page with
 * injected CSS, and keeps a splash over it until the page or an interstitial ad resolves. Pro
 * status is read from shared preferences at start and refreshed asynchronously by a subscription
 * query; that status decides whether banner, interstitial and referral ads appear and which push
 * topics the device joins. A launch counter in the same preferences sets how often the referral
 * banner shows. Load errors swap the page for an error view whose button recreates the activity.
 */
package com.evvatro.shipfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evvatro.shipfinder.Fragments.LandingpageDialog;

import java.util.List;
import java.util.Locale;

public class RadarActivity extends AppCompatActivity implements PurchasesUpdatedListener, LandingpageDialog.OnDialogClose {

    WebView mWebView;
    public static String SA_SA;
    SharedPreferences sp;
    boolean firstTime;
    SharedPreferences.Editor editor;

    ConstraintLayout splash;
    boolean database_successful = true;
    private Toolbar myToolbar;
    ConstraintLayout no_internet;
    boolean pageLoaded = false;
    Button reload;
    View review_fragment;
    boolean recreated;
    boolean firstLoad = true;
    /**
     * Set by onReceivedError and reset only in onCreate, so after one failed load no later
     * onPageFinished reveals the WebView until the activity is recreated, for example by the
     * reload button.
     */
    boolean loading_failed = false;
    boolean fehler_zu_beginn = true;

    AdView mAdView;
    private InterstitialAd mInterstitialAd;
    AdRequest request;


    boolean firstOne = true;
    FirebaseAnalytics mFirebaseAnalytics;
    boolean isProVersion = false;
    private BillingClient billingClient;
    /**
     * Limits the banner decision to the first successful page finish of this instance, so
     * navigation inside the site does not re-run it.
     */
    boolean firstLoading = true;
    /**
     * Read from preferences at creation; onPause stores this value plus one, so the stored count
     * grows by one per activity instance no matter how many times that instance pauses.
     */
    private int useCount = 0;
    LandingpageDialog landingpageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);

        firstOne=true;
        fehler_zu_beginn = true;
        loading_failed=false;

        sp = getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
        // Read before updateProStatus runs. The billing query writes its result back
        // asynchronously, so a changed status only takes effect in a later onCreate, such as the
        // recreate triggered by closeDialog(true).
        isProVersion = sp.getBoolean("concierge", false);

        useCount = sp.getInt("use_count", 0);

        updateProStatus();


        // DEFINE FIREBASE ANALYTICS
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setVisibility(View.INVISIBLE);
        setUpToolbar();

        editor = sp.edit();
        // The recreated flag is read and then cleared straight away, so it is true only for the
        // one creation that follows a reload click.
        firstTime = sp.getBoolean("firstTime", true);
        recreated = sp.getBoolean("recreated", false);
        editor.putBoolean("recreated", false);
        editor.apply();

        reload = findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the flag is stored before recreate() builds the
                // new instance that reads it.
                editor.putBoolean("recreated", true);
                editor.commit();
                recreate();
            }
        });

        no_internet = findViewById(R.id.error_page);


        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);

        if (!isProVersion) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("2DD824E510A06B5A69FB47118DF415D4")
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }


        // The consent screen replaces this layout, so the views below are looked up only on later
        // launches; on the first launch splash and banner_view stay null.
        if (firstTime) {
            showPrivacyPolicy();
        } else {

            splash = findViewById(R.id.splash_screen);
            review_fragment = findViewById(R.id.review_fragment);
            banner_view = findViewById(R.id.banner_view);

            // The WebView is set up before the ad branch, so splash, review_fragment and
            // banner_view must already be assigned when its callbacks fire.
            setWebView();

            // SETUP ADS
            if (!isProVersion) {
                setAds();
            } else {
                banner_view.setVisibility(View.GONE);
            }

            Button more_info = findViewById(R.id.more_info);
            more_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager ft = getSupportFragmentManager();
                    landingpageDialog = LandingpageDialog.newInstance("Banner referral");
                    landingpageDialog.show(ft, "fragment_landingpage");
                }
            });

            // Hides the referral banner for the rest of this instance; showBanner runs only once
            // per instance, so it cannot bring the banner back before the next launch.
            Button close_landingpage = findViewById(R.id.close_landingpage);
            close_landingpage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    banner_view.setVisibility(View.GONE);
                }
            });

        }

    }


    CardView banner_view;

    /**
     * The toolbar stays invisible from onCreate until customizeView makes it visible after the
     * first successful page load.
     */
    private void setUpToolbar() {
        myToolbar.inflateMenu(R.menu.menu);
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_share) {
                    // LOG IN ANALYTICS
                    mFirebaseAnalytics.logEvent("shared_app", null);
                    // The referrer value is URL-encoded (%3D for '=' and %26 for '&'), so the
                    // source and content pairs travel together inside one referrer parameter.
                    String referralLink = "http://play.google.com/store/apps/details?id="
                            + "com.evvatro.shipfinder"
                            + "&referrer=" + "utm_source%3D" + "appreferral" + "%26utm_content%3D" + "toolbarclick";
                    String sharebody = getString(R.string.backlink) + " " + referralLink;
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharebody);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share_title)));
                }
                if (item.getItemId() == R.id.action_pro) {
                    FragmentManager ft = getSupportFragmentManager();
                    landingpageDialog = LandingpageDialog.newInstance("Toolbar click");
                    landingpageDialog.show(ft, "fragment_landingpage");
                }
                if (item.getItemId() == R.id.action_info) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RadarActivity.this);
                    LayoutInflater factory = getLayoutInflater();
                    final View view = factory.inflate(R.layout.faq, null);
                    builder.setView(view);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                // Returns false for every item, handled or not, so the click is reported as not
                // consumed.
                return false;
            }
        });
    }

    private void setWebView() {
        mWebView = findViewById(R.id.myWebView);
        WebSettings webSettings = mWebView.getSettings();
        // Cache and history are cleared on each setup; the cache mode then prefers cached
        // resources and uses the network only when nothing is cached.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setEnableSmoothTransition(true);

        // Only these device languages get a localized path. For example, "de" loads the site root
        // plus "de", while "es" falls through to the root URL.
        String[] options = new String[]{"de", "sv", "da", "el", "fr", "nl", "ru"};
        String language = Locale.getDefault().getLanguage();
        boolean isSupportedLanguage = false;

        for (String option : options) {
            if (option.equals(language)) {
                isSupportedLanguage = true;
            }
        }

        if (isSupportedLanguage) {
            mWebView.loadUrl("https://www.myshiptracking.com/" + language);
        } else {
            mWebView.loadUrl("https://www.myshiptracking.com/");
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                no_internet();
                loading_failed = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Loaded", "webview");

                // On success the page, the review view and the toolbar are revealed, and the site
                // is restyled; this runs on every page finish, so each navigation is restyled
                // again.
                if (!loading_failed) {
                    mWebView.setVisibility(View.VISIBLE);
                    review_fragment.setVisibility(View.VISIBLE);
                    // Pro users never see the referral banner; for others it is considered only
                    // once per instance.
                    if (firstLoading && !isProVersion) {
                        showBanner();
                        firstLoading = false;
                    }
                    customizeView();
                }

                // The splash is hidden on every page finish, whether or not the load failed.
                splash.setVisibility(View.GONE);
            }
        });
    }

    private void showBanner() {
        // Shows the banner on launch 1 and every fifth launch after it. With useCount 1 or 6,
        // (useCount - 1) % 5 is 0, so it shows; with 3 it is 2, so it does not. With 0 the
        // remainder is -1 in Java, so it does not show.
        if (useCount == 1 || (useCount - 1) % 5 == 0) {
            banner_view.setVisibility(View.VISIBLE);
        }
    }

    private void customizeView() {
        myToolbar.setVisibility(View.VISIBLE);
        // Runs as a javascript: URL in the current page. It builds a style element that hides the
        // listed selectors and recolors the top bar and side menu, appends it to the document
        // head, and clicks the first important-banner close button if the page has one.
        mWebView.loadUrl("javascript:(function() {" +
                "var css = '"
                + "#ads_map_mob, .adsz-map, .info_addto_fleet, .rt_alerts, #content_right_ad160, #content_right_ad320, #content_right_ad160_main, ins, #bottom_bar, #ads_map {display: none !important}  " +
                ".vessels_top_bar, .ads_160_right, .info_port_calls, .info_details, #login_box, .btn-warning, #ads_leader, " +
                ".swal2-shown, .comGlobalHeader__logo, #login_box, .qc-cmp-ui-container, .alert_new, .info_addto_fleet, .distance_to, #menuToggle " +
                "{ display: none !important }" +
                "#content { bottom: 0px !important; } " +
                "#top_bar { background-color: #255C91 !important; } " +
                ".setting_left_menu { background-color: #255C91 !important; }" +
                ".normal_page #main_map_info .img { min-height: 90px;}" + " ';                 " +
                "head = document.head || document.getElementsByTagName('head')[0]," +
                "\n                style = document.createElement('style');" +
                "\n\n" +
                "        style.type = 'text/css';\n" +
                "        if (style.styleSheet){\n" +
                "            style.styleSheet.cssText = css;\n" +
                "        } else {\n" +
                "            style.appendChild(document.createTextNode(css));\n" +
                "        }\n" +
                "\n" +
                "        head.appendChild(style); if(document.getElementsByClassName('important-banner__close')[0]){document.getElementsByClassName('important-banner__close')[0].click();} " +
                " })()");
    }

    /**
     * Used only from onReceivedError; it hides both the page and the splash so that the error view
     * with the reload button is what remains visible.
     */
    private void no_internet() {
        mWebView.setVisibility(View.GONE);
        no_internet.setVisibility(View.VISIBLE);
        splash.setVisibility(View.GONE);
    }

    private void showPrivacyPolicy() {
        // Replaces the whole radar layout; every view looked up below belongs to the consent
        // layout.
        setContentView(R.layout.privacypolicy);
        CheckBox checkBox_pr = findViewById(R.id.checkBox_pr);
        final Button submit = findViewById(R.id.pr_continue);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears firstTime before leaving, so the next start of this activity skips
                // consent and goes straight to the map.
                editor = sp.edit();
                editor.putBoolean("firstTime", false);
                editor.apply();
                startActivity(new Intent(RadarActivity.this, OnboardingActivity.class));
                finish();

            }
        });

        // On API 24 and above the flagged fromHtml overload is used, and on older versions the
        // single-argument one; both paths make the links in the texts clickable through
        // LinkMovementMethod.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.tv_link)).setMovementMethod(LinkMovementMethod.getInstance());
            checkBox_pr.setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) findViewById(R.id.tv_link)).setText(Html.fromHtml(getString(R.string.touse), Html.FROM_HTML_MODE_LEGACY));
            checkBox_pr.setText(Html.fromHtml(getString(R.string.agree), Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.tv_link)).setMovementMethod(LinkMovementMethod.getInstance());
            checkBox_pr.setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) findViewById(R.id.tv_link)).setText(Html.fromHtml(getString(R.string.touse)));
            checkBox_pr.setText(Html.fromHtml(getString(R.string.agree)));
        }

        // Keeps the continue button enabled only while the box is ticked; its state before the
        // first toggle comes from the layout.
        checkBox_pr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    submit.setEnabled(true);
                } else {
                    submit.setEnabled(false);
                }
            }
        });


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the count read in onCreate plus one. Because the in-memory value never changes,
        // repeated pauses of the same instance store the same number.
        sp.edit().putInt("use_count", useCount + 1).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    @Override
    public void closeDialog(boolean refresh) {
        // refresh true recreates the activity, which re-reads the stored pro flag and redoes ads
        // and the page; false only dismisses the dialog opened from the toolbar or the banner.
        if (refresh) {
            recreate();
        } else {
            if (landingpageDialog != null) {
                landingpageDialog.dismiss();
            }
        }
    }

    private void updateProStatus() {
        // The client reports purchase updates to this activity through onPurchasesUpdated, which
        // does nothing; status is taken only from the query below.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // On any response other than OK nothing is written, so the previously stored flag
                // stays in effect.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchasesList = queryPurchase.getPurchasesList();
                    boolean isPro = false;

                        if (purchasesList != null) {

                            for (Purchase p : purchasesList) {
                                String item = p.getSku();
                                // Any one of these three product ids in the subscription list
                                // marks the user as pro; a null list counts as not pro.
                                if ("marine_pro_yearly".equals(item) || "marine_pro_monthly".equals(item) || "ads_removal".equals(item)) {
                                    isPro = true;
                                }
                            }
                        }

                            // Only the stored flag is updated here, not isProVersion; the ad
                            // choices made earlier in onCreate stay as they are until the next
                            // creation.
                            sp.edit().putBoolean("concierge", isPro).apply();
                            // Pro users leave both non-purchaser topics. Non-pro users with a
                            // German default language join the German topic and leave the general
                            // one, and all others join the general topic.
                            if (isPro) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("non-purchasers");
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("non-purchasers-german");
                            } else {
                                if (Locale.getDefault().getLanguage().equals("de")) {
                                    FirebaseMessaging.getInstance().subscribeToTopic("non-purchasers-german");
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("non-purchasers");

                                } else {
                                    FirebaseMessaging.getInstance().subscribeToTopic("non-purchasers");
                                }
                            }

                }


            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });


    }

    private void setAds() {
        // Built only for non-pro users on launches after the first.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        request = new AdRequest.Builder().addTestDevice("2DD824E510A06B5A69FB47118DF415D4")
                .addTestDevice("AC50FA472FD36E1AE620500F42D46AEA")
                .addTestDevice("21E065A3BE8C89524EFE03C3F30573EB")
                .build();

        mInterstitialAd.loadAd(request);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Loaded", "interstitial");
                // The interstitial is shown as soon as it loads, without waiting for the page or
                // any user action.
                mInterstitialAd.show();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing, clicking or failing to load the interstitial all hide the splash, like
                // onPageFinished does, so whichever comes first removes it.
                splash.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                splash.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                splash.setVisibility(View.GONE);
            }
        });
    }
}
