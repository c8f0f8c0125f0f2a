/*
 * Checks that LoginActivity builds its two pages in order and that MyApplication derives
 * channelCode from the install params, with "" when there are none.
 */
package com.sm.zmkhdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;

import com.sh.sdk.shareinstall.ShareInstall;
import com.sm.zmkhdc.activity.LoginActivity;
import com.sm.zmkhdc.fragment.MessLoginFragment;
import com.sm.zmkhdc.fragment.OauthFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestBase {

    @Test
    public void loginActivityPagesOneTapThenSmsLogin() {
        LoginActivity activity = launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Page 1 also exists after setup because ViewPager keeps the neighbour of the current page
        // created, so both tags are found.
        assertTrue(fragments.findFragmentByTag("android:switcher:" + R.id.viewPager + ":0") instanceof OauthFragment);
        assertTrue(fragments.findFragmentByTag("android:switcher:" + R.id.viewPager + ":1") instanceof MessLoginFragment);
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void channelCodeComesFromInstallParamsElseEmpty() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        // onCreate is run again by hand so the listener sees the JSON set here; the assertion
        // relies on it having run by the time onCreate returns.
        ShareInstall.getInstance().setInstallParams("{\"channels_code\":\"c42\"}");
        application.onCreate();
        assertEquals("c42", MyApplication.channelCode);

        // Null params give a null bean, so channelCode must go back to "" rather than keep "c42".
        ShareInstall.getInstance().setInstallParams(null);
        application.onCreate();
        assertEquals("", MyApplication.channelCode);
    }
}
