package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play Billing client, with the API the app calls (SkuDetails,
 * queryPurchases returning PurchasesResult). No served version of the library has that API, and the
 * Play billing service is not on this machine. It answers unpaid: the store lists no products, the
 * user owns nothing and every purchase is cancelled, unless a test's own call (listProduct,
 * ownSubscription, letNextPurchaseThrough) says otherwise. Callbacks come on the main thread.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    private static final Map<String, String> listedPrices = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchaseGoesThrough;

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the store lists this subscription at this price. */
    public static void listProduct(String sku, String price) {
        listedPrices.put(sku, price);
    }

    /** For tests only: the user owns this acknowledged subscription. */
    public static void ownSubscription(String sku) {
        owned.add(new Purchase(sku, "owned-" + sku, true));
    }

    /** For tests only: the next billing flow ends in a purchase instead of a cancel. */
    public static void letNextPurchaseThrough() {
        nextPurchaseGoesThrough = true;
    }

    /** For tests only: back to an unpaid user and a store without products. */
    public static void reset() {
        listedPrices.clear();
        owned.clear();
        nextPurchaseGoesThrough = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (listedPrices.containsKey(sku)) details.add(new SkuDetails(sku, listedPrices.get(sku)));
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> purchases;
        if (nextPurchaseGoesThrough) {
            nextPurchaseGoesThrough = false;
            Purchase purchase = new Purchase(params.skuDetails.getSku(), "token-" + owned.size(), false);
            owned.add(purchase);
            result = new BillingResult(BillingResponseCode.OK);
            purchases = Collections.singletonList(purchase);
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED);
            purchases = null;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
