package com.dorvilor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the SDK over the private SharedPreferences file "artisan_preferences".
 */
public final class PreferencesHelper {

    /** Name of the SharedPreferences file. */
    public static final String PREFERENCES_NAME = "artisan_preferences";

    private final SharedPreferences preferences;

    /**
     * @param context any context of the app
     */
    public PreferencesHelper(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @param key the key
     * @return the stored boolean, false when none is stored
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * @param key          the key
     * @param defaultValue returned when nothing is stored under the key
     * @return the stored string or defaultValue
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Stores a string; a null value removes the key.
     *
     * @param key   the key
     * @param value the value
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Stores a boolean.
     *
     * @param key   the key
     * @param value the value
     */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
