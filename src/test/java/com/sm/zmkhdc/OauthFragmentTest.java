package com.sm.zmkhdc;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.jiguang.verifysdk.api.JVerificationInterface;

public class OauthFragmentTest extends AppTestBase {

    private static View page0(LoginActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").getView();
    }

    @Test
    public void oneTapLoginNeedsTheBoxAndANumberThenOpensHome() throws Exception {
        LoginActivity activity = launch();
        View page = page0(activity);
        page.findViewById(R.id.btn_next).performClick();
        assertEquals("同意协议后可登录", ShadowToast.getTextOfLatestToast());

        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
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
        assertTrue(MyApplication.token.matches("[0-9a-f]{32}"));
    }

    @Test
    public void oneTapFailureMovesToSmsLogin() {
        LoginActivity activity = launch();
        View page = page0(activity);
        ((CheckBox) page.findViewById(R.id.cb)).setChecked(true);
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
        assertEquals(2, spans.length);
        spans[0].onClick(agreement);
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        spans[1].onClick(agreement);
        assertEquals(WebActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
