/*
 * Stand-in for utilcode's SPUtils (library not served for this app's support library): a named
 * SharedPreferences file of the application.
 */
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {
    private final SharedPreferences prefs;

    private SPUtils(String name) {
        prefs = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
