/*
 * Reads and writes boolean flags in one private SharedPreferences file; a key never written reads
 * as false.
 */
package com.yb.loc.util;

import android.content.Context;

/**
 * Flags kept in the app's SharedPreferences.
 */
public class Prefs {
    private static final String NAME = "prefs";

    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getBoolean already sees it.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
