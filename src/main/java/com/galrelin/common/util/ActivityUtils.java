/*
 * Applies the shared activity setup by forwarding to ActivityHelper.initActivity.
 */
package com.galrelin.common.util;

import android.app.Activity;

public class ActivityUtils
{
    public static void applyDefaults(Activity activity)
    {
        ActivityHelper.initActivity(activity);
    }
}
