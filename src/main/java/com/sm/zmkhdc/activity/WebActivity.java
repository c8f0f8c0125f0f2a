package com.sm.zmkhdc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.sm.zmkhdc.R;

/** Shows an agreement page that ships in the assets: here the registration agreement (《注册协议》). */
public class WebActivity extends Activity {
    protected String page = "agreement.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/" + page);
    }
}
