/*
 * A GregorianCalendar with helpers to set fields and to format with US-locale patterns.
 */
package com.galrelin.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** A calendar time in the default time zone, to the second. */
public class DiveDateTime extends GregorianCalendar
{
    public DiveDateTime()
    {
        set(MILLISECOND, 0);
    }

    public DiveDateTime(Date date)
    {
        setTime(date);
    }

    public DiveDateTime(int year, int month, int day)
    {
        super(year, month, day);
    }

    public void setField(int field, int value)
    {
        set(field, value);
    }

    public String format(String pattern)
    {
        // Builds a new formatter on every call; pass a prebuilt one to the other overload to reuse
        // it.
        return format(createDateFormat(pattern));
    }

    public String format(SimpleDateFormat format)
    {
        return format.format(getTime());
    }

    public static SimpleDateFormat createDateFormat(String pattern)
    {
        // The US locale keeps month and day names the same whatever language the device uses.
        return new SimpleDateFormat(pattern, Locale.US);
    }
}
