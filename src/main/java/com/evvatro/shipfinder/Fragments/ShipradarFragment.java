/*
 * Second onboarding page: it inflates the ship tracker layout and, when its button is tapped,
 * calls the host's pageSwitch(2). The host context must implement
 * WelcomeFragment.OnButtonClickListener.
 */
package com.evvatro.shipfinder.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.evvatro.shipfinder.R;

public class ShipradarFragment extends Fragment {
    private WelcomeFragment.OnButtonClickListener mOnButtonClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context mContext = getContext();
        try {
            // A host without that interface fails the cast, and the exception is rethrown with the
            // activity's class name.
            mOnButtonClickListener = (WelcomeFragment.OnButtonClickListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) mContext).getLocalClassName() + " must implement OnButtonClickListener");
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.onboarding2_shiptracker, container, false);

        Button button = rootView.findViewById(R.id.btn_ob_2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 is the value this page passes to the host's page switch.
                mOnButtonClickListener.pageSwitch(2);
            }
        });

        return rootView;
    }

    /**
     * Same shape as WelcomeFragment.OnButtonClickListener, but the host is cast to that interface,
     * not this one.
     */
    public interface OnButtonClickListener {
        void pageSwitch(int i);
    }
}
