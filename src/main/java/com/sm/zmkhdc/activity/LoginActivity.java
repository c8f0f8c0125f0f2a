/*
 * Hosts the two login pages in one ViewPager, whose adapter builds the one-tap page at position 0
 * and the SMS-code page at position 1; the field is public so the tests can read the current page.
 */
package com.sm.zmkhdc.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sm.zmkhdc.R;
import com.sm.zmkhdc.fragment.MessLoginFragment;
import com.sm.zmkhdc.fragment.OauthFragment;

/**
 * The launcher: one-tap login on page 0, SMS-code login on page 1, where OauthFragment moves it when
 * one-tap login fails.
 */
public class LoginActivity extends FragmentActivity {
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        viewPager = findViewById(R.id.viewPager);
        // With this behavior only the page in view is resumed. FragmentPagerAdapter tags each
        // fragment "android:switcher:<ViewPager id>:<position>", which is how the tests find the
        // pages.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Called only when no fragment is stored under that position's tag yet; getCount
                // limits positions to 0 and 1, so anything but 0 is the SMS page.
                return position == 0 ? new OauthFragment() : new MessLoginFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
