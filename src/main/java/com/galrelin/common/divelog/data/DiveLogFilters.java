package com.galrelin.common.divelog.data;

/** Filters of the dive log list (held by DiveLogHolder). */
public class DiveLogFilters {
}
