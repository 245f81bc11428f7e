package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdListener (see InterstitialAd). */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
