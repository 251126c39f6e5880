/*
 * Gives static access to one private SharedPreferences file, "Cache", which every caller shares.
 * Writes go through apply(), so they are visible in memory at once and reach disk later.
 */
package com.lorrilix.provider.Helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedHelper {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
    }

    public static void putKey(Context context, String Key, String Value) {
        getPreferences(context).edit().putString(Key, Value).apply();
    }

    public static void putKey(Context context, String Key, long Value) {
        getPreferences(context).edit().putLong(Key, Value).apply();
    }

    public static String getKey(Context context, String Key) {
        // A missing key gives an empty string, never null.
        return getPreferences(context).getString(Key, "");
    }

    public static String getKeyByFloat(Context context, String Key) {
        SharedPreferences preferences = getPreferences(context);
        // Floats come back as text, so a stored 1.5f gives "1.5". The contains check separates a
        // missing key, which gives "", from a stored 0, which gives "0.0".
        return preferences.contains(Key) ? String.valueOf(preferences.getFloat(Key, 0)) : "";
    }

    public static long getKeyByLong(Context context, String Key, long defaultValue) {
        return getPreferences(context).getLong(Key, defaultValue);
    }
}
