package com.sm.zmkhdc.utils;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson gson = new Gson();

    /** Null for a null or empty string; a body that does not parse throws JsonSyntaxException. */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
