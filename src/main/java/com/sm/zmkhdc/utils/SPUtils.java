/*
 * Writes strings to the private "config" preferences, the same file AppTestBase.prefs reads; apply
 * saves asynchronously.
 */
package com.sm.zmkhdc.utils;

import android.content.Context;

public class SPUtils {
    private static final String NAME = "config";

    public static void putValue(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
