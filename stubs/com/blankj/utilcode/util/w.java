/*
 * Stand-in for the JSON helper of an outside Android utility library, which no registry serves in
 * this form. It hands the work on to gson.
 */
package com.blankj.utilcode.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class w {

    private static final Gson GSON = new Gson();

    private w() {
    }

    public static <T> T a(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T b(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String d(Object object) {
        return GSON.toJson(object);
    }
}
