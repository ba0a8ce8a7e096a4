/*
 * Static fields that other classes read and assign directly to share state. Nothing here gives
 * them a value, so config, sortField, filters and license start as null, like the two fields set
 * to null explicitly. Every reader must handle null.
 */
package com.galrelin.common.divelog;

import com.galrelin.common.divelog.comm.DiveLogConfig;
import com.galrelin.common.divelog.data.DiveLogFilters;
import com.galrelin.common.divelog.data.DiveLogSortField;
import com.galrelin.common.divesite.data.DiveSiteSettings;
import com.galrelin.common.license.level.DiveLicense;
import com.galrelin.common.ui.activities.MapActivityState;

/**
 * Data holder for shared static variables.
 */
public class DiveLogHolder {
    /**
     * Holds one value for the whole process; assigning it replaces it for every reader.
     */
    public static DiveLogConfig config;

    public static MapActivityState activityState = null;
    public static DiveSiteSettings siteSettings = null;
    public static DiveLogSortField sortField;
    public static DiveLogFilters filters;

    public static DiveLicense license;
}
