package com.sm.zmkhdc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.sm.zmkhdc.R;

/** The privacy agreement (《隐私协议》). */
public class WebActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/privacy.html");
    }
}
