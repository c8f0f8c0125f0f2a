package com.sm.zmkhdc.utils;

public class StringUtils {

    /**
     * False for null and for "", but true for text of spaces only.
     */
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
