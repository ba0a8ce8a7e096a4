/*
 * Saves `BlueBuddyLogHeader` logs through `DiveLogSortField`, one XML file per log under
 * `divelogs`. It then reads them back in a fresh instance by syncing from those files. Related
 * logs are those at the same site, excluding the log itself and ordered newest first. A limit of
 * −1 means all, and 0 means none.
 */
package com.galrelin.common.bluebuddyapp.log;

import static org.junit.Assert.*;

import android.content.Context;

import com.galrelin.common.divelog.data.DiveLogSortField;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.util.DiveDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiveLogStoreTest {

    /**
     * Changes only the start day, so logs at one site differ by date. A null site gives a log with
     * no site.
     */
    static BlueBuddyLogHeader log(int day, String site) {
        BlueBuddyLogData d = BlueBuddyLogTest.data("GalreLin-bluebuddy");
        d.getHeader().startTime = new DiveDateTime(2024, 4, day);
        return new BlueBuddyLogHeader(d, site == null ? null : new DiveSite(site));
    }

    @Test
    public void savesReadsAndRelatesLogs() {
        Context ctx = RuntimeEnvironment.getApplication();
        BlueBuddyLogHeader a = log(1, "Reef"), b = log(2, "Reef"), c = log(3, "Reef"), other = log(4, "Wall");
        DiveLogSortField store = new DiveLogSortField();
        for (BlueBuddyLogHeader h : new BlueBuddyLogHeader[] {a, b, c, other}) store.saveLog(ctx, h);
        assertTrue(new File(ctx.getFilesDir(), "divelogs/" + a.getLogId() + ".xml").exists());
        a.setProperty("sci_diver", "Ann");
        // Saving the same log again overwrites its file; the reread log below carries the added
        // property.
        store.saveLog(ctx, a);

        // A new instance starts empty, so `sync` must load the saved files before any query.
        DiveLogSortField read = new DiveLogSortField();
        read.sync(ctx);
        // From a, at the site "Reef", the related logs are c (day 3) then b (day 2); a itself and
        // the "Wall" log are left out. A log without a site has no related logs.
        DiveLogHeader[] related = read.getRelatedLogs(a, -1);
        assertEquals(2, related.length);
        assertEquals(c.getLogId(), related[0].getLogId());
        assertEquals(b.getLogId(), related[1].getLogId());
        assertTrue(related[0] instanceof BlueBuddyLogHeader);
        assertEquals("AA:BB", ((BlueBuddyLogHeader) related[0]).getDeviceId());
        assertEquals(1, read.getRelatedLogs(a, 1).length);
        assertEquals(0, read.getRelatedLogs(a, 0).length);
        assertEquals(0, read.getRelatedLogs(log(5, null), -1).length);
        DiveLogHeader[] fromC = read.getRelatedLogs(c, -1);
        assertEquals(a.getLogId(), fromC[1].getLogId());
        // The log read back from disk keeps its property, its site and all three samples.
        assertEquals("Ann", fromC[1].getValue("sci_diver"));
        assertEquals("Reef", fromC[1].getDetails().getSite().getName());
        assertEquals(3, fromC[1].getProfile().getSampleCount());
    }
}
