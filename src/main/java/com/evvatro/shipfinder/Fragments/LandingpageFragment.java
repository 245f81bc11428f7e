package com.evvatro.shipfinder.Fragments;

import android.content.Context;

/**
 * The paywall as the last onboarding page. It works as LandingpageDialog does, shown in the pager
 * instead of a dialog; closing it or completing a purchase ends the onboarding with pageSwitch(-1).
 */
public class LandingpageFragment extends LandingpageDialog {

    @Override
    OnDialogClose closeListener(Context context) {
        final WelcomeFragment.OnButtonClickListener mOnButtonClickListener = (WelcomeFragment.OnButtonClickListener) context;
        return new OnDialogClose() {
            @Override
            public void closeDialog(boolean concierge) {
                mOnButtonClickListener.pageSwitch(-1);
            }
        };
    }
}
