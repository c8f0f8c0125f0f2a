package com.sm.zmkhdc.utils;

import android.content.Context;
import android.webkit.WebSettings;

public class MyUtils {

    /** The given user agent, else the device's default, kept to the ASCII that an HTTP header takes. */
    public static String getUserAgent(String userAgent, Context context) {
        if (userAgent == null) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        }
        return userAgent.replaceAll("[^\\x20-\\x7e]", "");
    }

    /** A mainland mobile number: 11 digits, 1 then 3-9. */
    public static boolean isMobile(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
