/*
 * Each call reads the context's default SharedPreferences afresh and returns the given default
 * when the key is absent. A key stored with another type makes the getter throw
 * ClassCastException.
 */
package com.galrelin.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

/** Typed reads from the default preferences. */
public class PreferenceHelper
{
    public static int getIntPreference(Context context, String key, int defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static String getStringPreference(Context context, String key, String defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static float getFloatPreference(Context context, String key, float defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultValue);
    }
}
