/*
 * Sets each field of a DiveDateTime and checks its formatted text, a round trip through
 * createDateFormat, and the date constructor.
 */
package com.galrelin.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DiveDateTimeTest
{
    @Test
    public void formatRoundTripsWithCreateDateFormat() throws Exception
    {
        DiveDateTime dt = new DiveDateTime();
        dt.setField(Calendar.YEAR, 2023);
        // Months count from zero: DECEMBER prints as 12, and month 0 in the constructor below is
        // January.
        dt.set(Calendar.MONTH, Calendar.DECEMBER);
        dt.setField(Calendar.DAY_OF_MONTH, 31);
        dt.set(Calendar.HOUR_OF_DAY, 23);
        dt.setField(Calendar.MINUTE, 5);
        dt.set(Calendar.SECOND, 9);
        String pattern = "yyyy-MM-dd HH:mm:ss";
        assertEquals("2023-12-31 23:05:09", dt.format(pattern));
        SimpleDateFormat f = DiveDateTime.createDateFormat(pattern);
        // Equal millis also need dt to carry no sub-second part, since the pattern drops it.
        assertEquals(dt.getTimeInMillis(), new DiveDateTime(f.parse(dt.format(f))).getTimeInMillis());
        assertEquals("2000-01-01 00:00:00", new DiveDateTime(2000, 0, 1).format(pattern));
    }
}
