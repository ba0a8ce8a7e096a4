/*
 * Static helpers for setting up an activity's window and for checking whether an intent would
 * resolve to any activity.
 */
package com.galrelin.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

public class ActivityHelper
{
    /** The screen setup every activity shares: no soft keyboard until a field is touched. */
    public static void initActivity(Activity activity)
    {
        // Resize mode makes the window shrink instead of panning when the keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static boolean isIntentAvailable(Context context, Intent intent)
    {
        // True when at least one activity matches; flags 0 applies no extra filtering.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
