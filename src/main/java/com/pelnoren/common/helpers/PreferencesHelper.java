package com.pelnoren.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's String preferences, all kept in the default SharedPreferences file.
 */
public class PreferencesHelper {

    private static SharedPreferences getPreferences(Context context) {
        // The application context is used so every screen, service and receiver shares one file.
        Context appContext = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(appContext != null ? appContext : context);
    }

    /**
     * Returns "" when the key was never saved, so callers can call equals on the result.
     */
    public static String get(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * Commits at once, because screens read a value right after saving it.
     */
    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
