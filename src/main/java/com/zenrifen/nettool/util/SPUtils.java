/*
 * Stores and reads string settings in one private SharedPreferences file. apply updates memory at
 * once, so a get that follows in the same process already sees the value.
 */
package com.zenrifen.nettool.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object object, Context context) {
        // Only Strings (or null) can be stored; any other object makes the cast throw
        // ClassCastException.
        getSp(context).edit().putString(key, (String) object).apply();
    }

    public static Object get(String key, Object defaultObject, Context context) {
        return getSp(context).getString(key, (String) defaultObject);
    }
}
