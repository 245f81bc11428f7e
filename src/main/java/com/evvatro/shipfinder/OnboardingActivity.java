package com.evvatro.shipfinder;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvatro.shipfinder.Fragments.LandingpageFragment;
import com.evvatro.shipfinder.Fragments.ScheduleFragment;
import com.evvatro.shipfinder.Fragments.ShipradarFragment;
import com.evvatro.shipfinder.Fragments.WelcomeFragment;

/**
 * Hosts the four onboarding steps in a pager. Every step fragment reports navigation back through
 * pageSwitch.
 */
public class OnboardingActivity extends AppCompatActivity implements WelcomeFragment.OnButtonClickListener {
    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 4;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

    }

    @Override
    public void onBackPressed() {
        // Page 3 is the last step. Back there ends onboarding and opens the radar instead of
        // stepping back.
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else if (mPager.getCurrentItem() == 3) {
            startSkyradar();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    private void startSkyradar() {
        startActivity(new Intent(OnboardingActivity.this, RadarActivity.class));
        // Finishing here means Back on the radar screen does not return to onboarding.
        finish();
    }

    /**
     * page is the target page index. -1 ends onboarding, and any other value is passed straight to
     * setCurrentItem.
     */
    @Override
    public void pageSwitch(int page) {
        if (page == -1) {
            startSkyradar();
        } else {
            mPager.setCurrentItem(page);
        }
    }

    /**
     * A simple pager adapter that represents the 4 onboarding fragments, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The case order is the order the pager shows. The page indices used in onBackPressed
            // and pageSwitch refer to it, and the cases must cover 0 to NUM_PAGES - 1.
            switch (position) {
                case 0:
                    return new WelcomeFragment();
                case 1:
                    return new ShipradarFragment();
                case 2:
                    return new ScheduleFragment();
                case 3:
                    return new LandingpageFragment();
                // Not reached while getCount returns NUM_PAGES (4).
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
