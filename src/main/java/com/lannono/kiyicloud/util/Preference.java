/*
 * Reads and writes strings in the private preferences file named default, reached through
 * App.shared, so the application's onCreate must have run first; each write uses apply, which
 * returns before the value reaches disk.
 */
package com.lannono.kiyicloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannono.kiyicloud.App;

public class Preference {
    private static SharedPreferences preferences() {
        return App.shared.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    /**
     * null when the key was never set.
     */
    public static String getStringDefault(String key) {
        return preferences().getString(key, null);
    }

    public static void setStringDefault(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
