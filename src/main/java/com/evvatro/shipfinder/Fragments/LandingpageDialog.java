/*
 * Full-screen subscription offer that sells a yearly and a monthly plan through Play Billing and
 * reports the outcome to its host. onCreateView looks up preferences and analytics, wires the
 * buttons, then connects the billing client. Once connected, it checks existing subscriptions to
 * set the "concierge" preference and fetches details for both plans. Those details fill prices
 * into the button texts and enable the purchase calls. Results of a purchase flow come back
 * through onPurchasesUpdated, which updates the flag, calls the host's closeDialog, logs analytics
 * and acknowledges the purchase.
 */
package com.evvatro.shipfinder.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvatro.shipfinder.R;

import java.util.ArrayList;
import java.util.List;

public class LandingpageDialog extends DialogFragment implements PurchasesUpdatedListener {
    /**
     * Host context cast in onCreateView; the close button sends closeDialog(false) and each
     * completed purchase sends closeDialog(true).
     */
    private OnDialogClose mOnButtonClickListener;
    /**
     * Preferences named "shared_pref" holding the "concierge" boolean; stays null if getContext()
     * returned null in onCreateView.
     */
    SharedPreferences sp;
    private BillingClient billingClient;
    /**
     * Null until querySkuDetailsAsync returns the plan, so a purchase button tapped earlier, or
     * after a failed query, does nothing.
     */
    private SkuDetails sku_annualy;
    private SkuDetails sku_monthly;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as the anchor view for the cancellation Snackbar shown from the billing callback.
     */
    private View rootView;

    Context mContext;

    public LandingpageDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog frame and applies the Holo Light theme so the layout fills the
        // screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    /**
     * The referrer is stored in the arguments and read back in logFirebaseEvents as
     * "referral_source".
     */
    public static LandingpageDialog newInstance(String referrer) {
        LandingpageDialog fragment = new LandingpageDialog();
        Bundle args = new Bundle();
        args.putString("referrer",referrer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Only an OK result with a non-null list is processed; response codes other than OK and
        // USER_CANCELED are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for (Purchase purchase : purchases){
                // Pending purchases, allowed by enablePendingPurchases, are skipped here until an
                // update arrives with state PURCHASED.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    // Runs once per purchased item, so an update carrying two purchased items
                    // calls closeDialog(true) and logs events twice.
                    sp.edit().putBoolean("concierge", true).apply();
                    mOnButtonClickListener.closeDialog(true);
                    logFirebaseEvents(purchase);

                    // Acknowledged only when not already acknowledged; the acknowledgement result
                    // is not inspected.
                    if (!purchase.isAcknowledged()){
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            }
                        });
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // On cancel the retry action always restarts the yearly plan, even if the monthly flow
            // was the one cancelled.
            Snackbar.make(rootView,R.string.user_canceled,Snackbar.LENGTH_LONG).setAction(R.string.start_trial, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyAnnualy();
                }
            }).show();
        }
    }

    /**
     * Logs two events: a generic SELECT_CONTENT event, then "onboarding_user_subscribed" with the
     * plan type and the referrer.
     */
    private void logFirebaseEvents(Purchase purchase){
        Bundle bundle1 = new Bundle();
        bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "purchased pro version");
        bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Onboard purchase");
        bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);

        Bundle subscribeBundle = new Bundle();
        // Stays empty when the purchased SKU is neither of the two known plans.
        String subscriptionType = "";
        if (purchase.getSku().equals("marine_pro_monthly")) subscriptionType = "monthly";
        else if (purchase.getSku().equals("marine_pro_yearly")) subscriptionType = "yearly";
        subscribeBundle.putString("subscription_type", subscriptionType);
        // referral_source is left out when the dialog has no arguments, for example when built
        // with the empty constructor. It is "" when the arguments lack the key.
        if (getArguments()!=null) subscribeBundle.putString("referral_source",getArguments().getString("referrer",""));
        mFirebaseAnalytics.logEvent("onboarding_user_subscribed", subscribeBundle);
    }

    /**
     * Starts the Play purchase flow for the cached yearly details; the outcome arrives in
     * onPurchasesUpdated.
     */
    private void buyAnnualy(){
        if (sku_annualy != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku_annualy)
                    .build();
            // Launch the billing flow
            billingClient.launchBillingFlow(getActivity(), billingFlowParams);
        }
    }

    /**
     * Same as buyAnnualy, for the cached monthly details.
     */
    private void buyMonthly(){
        if (sku_monthly != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku_monthly)
                    .build();
            // Launch the billing flow
            billingClient.launchBillingFlow(getActivity(), billingFlowParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context mContext = getContext();
        // With no context, sp and mFirebaseAnalytics stay null and the early return below skips
        // billing setup.
        if (mContext != null) {
            sp = mContext.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }

        try {
            // A context that does not implement OnDialogClose fails the cast and is rethrown with
            // the activity name. A null context casts to null instead.
            mOnButtonClickListener = closeListener(mContext);
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) mContext).getLocalClassName() + " must implement OnButtonClickListener");
        }

        rootView = inflater.inflate(R.layout.onboarding4_landingpage, container, false);

        Button close = rootView.findViewById(R.id.close_landingpage);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {mOnButtonClickListener.closeDialog(false);
            }
        });

        // The close button only appears after three seconds
        new CountDownTimer(3000,1000) {
            // onTick does nothing; only onFinish, after 3000 ms, has an effect.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                close.setVisibility(View.VISIBLE);
            }
        }.start();

        Button start_trial = rootView.findViewById(R.id.btn_start_trial);
        start_trial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyAnnualy();
            }
        });

        Button alternative_trial = rootView.findViewById(R.id.btn_start_alt_trial);
        // Placeholder text without a price; it is replaced once the monthly plan details arrive.
        if (getActivity() != null) alternative_trial.setText(getActivity().getString(R.string.alternative_subscription) +" -"+ getString(R.string.alternative_subscription2));
        alternative_trial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyMonthly();
            }
        });

        TextView text_description = rootView.findViewById(R.id.trial_description);
        // Placeholder description; it is replaced with a priced version once the yearly plan
        // details arrive.
        if (getActivity() != null) text_description.setText(getActivity().getString(R.string.trial_desc_1)+" - "+getActivity().getString(R.string.trial_desc_2));

        // Without a context no billing client is created. The buttons still show, but both buy
        // methods return early because the plan details stay null.
        if (mContext == null) return rootView;

        // setListener(this) routes every purchase flow result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Setup is asynchronous; all querying happens inside onBillingSetupFinished and only on an
        // OK result.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    boolean isSubscribed = false;

                    // Synchronous query for subscription purchases; the user counts as subscribed
                    // if any purchase carries either plan SKU.
                    Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchaseList = purchases.getPurchasesList();
                    if (purchaseList != null) {
                        for (Purchase p : purchaseList) {
                            String sku = p.getSku();

                            if ("marine_pro_yearly".equals(sku) || "marine_pro_monthly".equals(sku)) {
                                isSubscribed = true;
                            }
                        }
                    }

                    // Overwrites the flag on every connection, so an empty purchase list sets
                    // "concierge" back to false.
                    sp.edit().putBoolean("concierge", isSubscribed).apply();

                    // Both plans are requested in one query and told apart by SKU in the response.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("marine_pro_yearly");
                    skuList.add("marine_pro_monthly");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                         @Nullable List<SkuDetails> skuDetailsList) {
                            // A non-OK result or a null list leaves both plan fields null, which
                            // keeps the purchase buttons inactive.
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null)
                                for (SkuDetails d : skuDetailsList) {
                                    String sku = d.getSku();
                                    String price = d.getPrice();
                                    if ("marine_pro_yearly".equals(sku)) {
                                        sku_annualy = d; // keep it for later purchase attempt

                                        if (getActivity() != null) {
                                            Resources res = getActivity().getResources();
                                            String text_trial_desc_1 = res.getString(R.string.trial_desc_1);
                                            String text_trial_desc_2 = res.getString(R.string.trial_desc_2);
                                            // There is a space before the price but none after it.
                                            // With price "€9.99" the text reads trial_desc_1 + "
                                            // €9.99" + trial_desc_2.
                                            String formatted = text_trial_desc_1 + " " + price + text_trial_desc_2;

                                            text_description.setText(formatted);
                                        }
                                    } else if ("marine_pro_monthly".equals(sku)){
                                        sku_monthly = d;
                                        if (getActivity() != null) {
                                            Resources res = getActivity().getResources();

                                            String text_trial_desc_1 = res.getString(R.string.alternative_subscription);
                                            String text_trial_desc_2 = res.getString(R.string.alternative_subscription2);
                                            // No spaces are added around the price here, unlike
                                            // the " -" joiner used for the placeholder text.
                                            String formatted = text_trial_desc_1 + price + text_trial_desc_2;
                                            alternative_trial.setText(formatted);

                                            // OR-ing the flag adds the underline while keeping the
                                            // button's existing paint flags.
                                            alternative_trial.setPaintFlags(alternative_trial.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                        }
                                    }
                                }
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener, so a successful reconnect reruns the
                // purchase check and the price query.
                billingClient.startConnection(this);
            }
        });

        return rootView;
    }

    /** The host that the close button and a completed purchase report to. */
    OnDialogClose closeListener(Context context) {
        // A plain cast; it throws ClassCastException for a context that does not implement
        // OnDialogClose and returns null for a null context.
        return (OnDialogClose) context;
    }

    /**
     * closeDialog receives true after a completed purchase and false when the user taps close.
     */
    public interface OnDialogClose {
        void closeDialog(boolean concierge);
    }

}
