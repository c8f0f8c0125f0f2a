/*
 * Drives the SMS-code page at position 1 against the test Backend: the order of the form checks,
 * the code request and its countdown, the code-free channel, login with the code the Backend kept,
 * the report sent for an answer that does not parse, and the grouping of the phone field. Answers
 * arrive on another thread, so most steps wait with await.
 */
package com.sm.zmkhdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sh.sdk.shareinstall.ShareInstall;
import com.sm.zmkhdc.activity.HomeActivity;
import com.sm.zmkhdc.activity.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MessLoginFragmentTest extends AppTestBase {
    private LoginActivity activity;
    private View page;

    private void launchSmsPage() {
        activity = launch();
        // Page 1 is looked up by its ViewPager tag and is already created as the neighbour of page
        // 0.
        page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1").getView();
    }

    /**
     * setText runs the field's TextWatchers just as typing would.
     */
    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private void requestCode() throws InterruptedException {
        // The number is entered already grouped; the lookup below uses "13800000000", so the code
        // is only found if the page strips the spaces before sending.
        type(R.id.phone, "138 0000 0000");
        page.findViewById(R.id.code).performClick();
        // Backend stores a code only after the sign and number checks pass, so a non-null code
        // means the request was accepted.
        await(() -> backend.codeFor("13800000000") != null);
    }

    /**
     * The code-free channel must be set before the page starts, so onCreate is run again with the
     * new params before launching.
     */
    @Test
    public void codeFreeChannelHidesTheCodeAndLogsInWithout() throws Exception {
        ShareInstall.getInstance().setInstallParams("{\"channels_code\":\"free\"}");
        RuntimeEnvironment.getApplication().onCreate();
        launchSmsPage();
        View codeRow = page.findViewById(R.id.code_state_layout);
        // The row is hidden only after the channel's answer comes back, so this waits rather than
        // checking at once.
        await(() -> codeRow.getVisibility() == View.GONE);
        type(R.id.phone, "13800000000");
        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
        page.findViewById(R.id.btn_next).performClick();
        // No code is typed; the Backend accepts the login because the channel is code-free, and
        // LoginActivity finishing marks success.
        await(activity::isFinishing);
    }

    @Test
    public void codeRequestCountsDownAndKeepsACode() throws Exception {
        launchSmsPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.code_state_layout).getVisibility());
        requestCode();
        // The toast carries the msg of the Backend's answer.
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        TextView code = page.findViewById(R.id.code);
        // Right after a successful request the button shows the seconds left, starting at 59.
        assertEquals("59秒", code.getText().toString());
        // idleFor moves the looper's clock 60 seconds forward and runs every tick the countdown
        // posted, after which the button offers a new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", code.getText().toString());

        // Once the countdown is over the button takes clicks again; an invalid number is rejected
        // before any request, so the toast is checked without await.
        type(R.id.phone, "123");
        page.findViewById(R.id.code).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unparsableCodeAnswerIsToastedAndLogged() throws Exception {
        // The server thread adds to this list and the test thread reads it, so both sides lock it.
        List<String> logs = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/androidLog")) {
                synchronized (logs) {
                    logs.add(body);
                }
            }
            // Every path, /androidLog included, answers HTML, so the code request's answer fails
            // to parse as JSON.
            byte[] answer = "<html>502</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Url.BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            launchSmsPage();
            type(R.id.phone, "13800000000");
            page.findViewById(R.id.code).performClick();
            // Waits first for the error toast, then for the report, which arrives as a separate
            // request.
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            await(() -> {
                synchronized (logs) {
                    return !logs.isEmpty();
                }
            });
            // The report is form-encoded: log holds the raw answer and phone holds the field text
            // as shown, grouped with spaces (%20), unlike the stripped number the code request
            // uses.
            assertEquals("log=%3Chtml%3E502%3C%2Fhtml%3E&phone=138%200000%200000", logs.get(0));
        } finally {
            // Stops the server even when an assertion fails; BaseUrl is reset by the next @Before.
            server.stop(0);
        }
    }

    @Test
    public void keptCodeLogsInWithTheTypedPhone() throws Exception {
        launchSmsPage();
        requestCode();
        // The code the Backend generated and kept for this number.
        type(R.id.code_et, backend.codeFor("13800000000"));
        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
        page.findViewById(R.id.btn_next).performClick();
        await(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The phone saved is the number without the field's spaces.
        assertEquals("13800000000", prefs().getString("phone", null));
        // The saved token must match the one held in MyApplication.
        assertEquals(MyApplication.token, prefs().getString("token", null));
    }

    /**
     * Each click fixes one more condition, so the toasts show the order: agreement box, then
     * phone, then empty code, and only a full form reaches the Backend.
     */
    @Test
    public void loginChecksBoxThenPhoneThenCode() throws Exception {
        launchSmsPage();
        type(R.id.phone, "123");
        page.findViewById(R.id.btn_next).performClick();
        assertEquals("同意协议后可登录", ShadowToast.getTextOfLatestToast());

        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
        page.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(R.id.phone, "13800000000");
        page.findViewById(R.id.btn_next).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        // No code was requested for this number, so the Backend holds none and any code fails.
        type(R.id.code_et, "000000");
        page.findViewById(R.id.btn_next).performClick();
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must also close after a failed answer.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed login saves no token.
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void phoneFieldGroupsTheNumberAsTyped() {
        launchSmsPage();
        EditText phone = page.findViewById(R.id.phone);
        for (char digit : "13800000000".toCharArray()) {
            // Appending one digit at a time lets the watcher regroup after each one.
            phone.append(String.valueOf(digit));
        }
        assertEquals("138 0000 0000", phone.getText().toString());
    }
}
