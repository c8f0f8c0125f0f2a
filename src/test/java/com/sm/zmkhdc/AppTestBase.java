/*
 * Shared Robolectric base: before each test it starts a new Backend on a free port and points
 * Url.BaseUrl at it, and after the test it stops that server and clears the SIM number and install
 * params that tests set. launch builds LoginActivity through its full startup, await polls while
 * draining the main looper, and prefs opens the "config" file that SPUtils writes.
 */
package com.sm.zmkhdc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sh.sdk.shareinstall.ShareInstall;
import com.sm.zmkhdc.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;
import cn.jiguang.verifysdk.api.JVerificationInterface;

/** Runs each test against its own backend replacement, where channel "free" logs in without a code. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port; "free" is the channel this Backend lets log in
        // without an SMS code.
        backend = new Backend(0, "free");
        // BaseUrl is static, so tests running their own server overwrite it later and leave the
        // reset to the next @Before.
        Url.BaseUrl = "http://127.0.0.1:" + backend.port() + "/";
    }

    @After
    public void resetStandIns() {
        backend.stop();
        // These statics outlive a test; without clearing them, a number set in one test would let
        // one-tap login succeed in the next.
        JVerificationInterface.setSimNumber(null);
        ShareInstall.getInstance().setInstallParams(null);
    }

    protected static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, as OkHttp answers on its own thread. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, each giving the HTTP thread time and then
        // running whatever it posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a result arriving in the last round still passes.
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }
}
