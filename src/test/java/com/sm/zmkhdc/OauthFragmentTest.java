/*
 * Drives the one-tap page at position 0: the agreement box check, logins with the SIM number set
 * through JVerificationInterface, the move to the SMS page when there is no number, a login answer
 * that does not parse or arrives after the activity is destroyed, and the two agreement links.
 */
package com.sm.zmkhdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sm.zmkhdc.activity.HomeActivity;
import com.sm.zmkhdc.activity.LoginActivity;
import com.sm.zmkhdc.activity.WebActivity;
import com.sm.zmkhdc.activity.WebActivity2;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jiguang.verifysdk.api.JVerificationInterface;

public class OauthFragmentTest extends AppTestBase {

    private static View page0(LoginActivity activity) {
        // Page 0 is looked up by its ViewPager tag.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").getView();
    }

    @Test
    public void oneTapLoginNeedsTheBoxAndANumberThenOpensHome() throws Exception {
        LoginActivity activity = launch();
        View page = page0(activity);
        // With the box unchecked the click is refused before any verification.
        page.findViewById(R.id.btn_next).performClick();
        assertEquals("同意协议后可登录", ShadowToast.getTextOfLatestToast());

        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
        // JVerificationInterface sends this number Base64-encoded; the Backend decodes it, finds
        // it is not a mobile number and answers with the failure message.
        JVerificationInterface.setSimNumber("12345");
        page.findViewById(R.id.btn_next).performClick();
        await(() -> "号码认证失败".equals(ShadowToast.getTextOfLatestToast()));

        JVerificationInterface.setSimNumber("13912345678");
        page.findViewById(R.id.btn_next).performClick();
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13912345678", prefs().getString("phone", null));
        assertEquals(MyApplication.token, prefs().getString("token", null));
        // The token is the Backend's vid, 16 random bytes written as 32 hex digits.
        assertTrue(MyApplication.token.matches("[0-9a-f]{32}"));
    }

    /** An answer that does not parse shows its error; one that comes after the user left crashes nothing. */
    @Test
    public void oneTapLoginAnswerThatDoesNotParseOrComesAfterLeaving() throws Exception {
        // Collects exceptions thrown on any thread; the handler is cleared in finally.
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            synchronized (crashes) {
                crashes.add(e);
            }
        });
        // asked signals that the second /login request has arrived; left holds its answer until
        // the activity has been destroyed.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            String answer = "<html>502</html>";
            // The first call gets HTML, which does not parse; the second waits and then gets a
            // valid success answer.
            if (calls.incrementAndGet() == 2) {
                asked.countDown();
                try {
                    left.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                answer = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"vid\":\"v1\",\"phone\":\"13912345678\"}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Url.BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            View page = page0(controller.get());
            ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
            JVerificationInterface.setSimNumber("13912345678");
            page.findViewById(R.id.btn_next).performClick();
            // Waits for the parse error from the first click to be shown.
            await(() -> ShadowToast.getTextOfLatestToast() != null);

            page.findViewById(R.id.btn_next).performClick();
            // Blocks until the second request is at the server, so the answer is still pending
            // when the activity is torn down.
            asked.await();
            controller.pause().stop().destroy();
            left.countDown();
            // The dialog closing shows that the late answer was handled.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Gives the background thread time to throw if handling the late answer fails.
            Thread.sleep(300);
            synchronized (crashes) {
                assertEquals(List.of(), crashes);
            }
            // A success that arrives after leaving saves no token.
            assertNull(prefs().getString("token", null));
        } finally {
            server.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void oneTapFailureMovesToSmsLogin() {
        LoginActivity activity = launch();
        View page = page0(activity);
        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
        // No SIM number is set because the @After clears it, so verification fails, the page shows
        // the failure message and moves the ViewPager to page 1.
        page.findViewById(R.id.btn_next).performClick();
        assertEquals("一键登录失败，请尝试其他登录方式", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void agreementSpansOpenTheirPages() {
        LoginActivity activity = launch();
        TextView agreement = page0(activity).findViewById(R.id.agreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Two clickable spans in text order: the registration agreement, then the privacy
        // agreement.
        assertEquals(2, spans.length);
        spans[0].onClick(agreement);
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        spans[1].onClick(agreement);
        assertEquals(WebActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
