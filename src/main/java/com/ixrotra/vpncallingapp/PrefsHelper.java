/*
 * Wraps one static SharedPreferences file named after the package. initPrefs must run before
 * getString or putString, and any later initPrefs call keeps the first instance.
 */
package com.ixrotra.vpncallingapp;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static SharedPreferences prefs;

    public static void initPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a getString that follows sees the new value.
        editor.commit();
    }

}
