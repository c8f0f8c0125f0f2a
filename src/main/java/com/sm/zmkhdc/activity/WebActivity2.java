package com.sm.zmkhdc.activity;

/** The privacy agreement (《隐私协议》). */
public class WebActivity2 extends WebActivity {

    public WebActivity2() {
        page = "privacy.html";
    }
}
