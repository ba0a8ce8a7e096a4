/*
 * Checks the BlueBuddy log types: `BlueBuddyLogData` holds the raw header and pressure samples,
 * and `BlueBuddyLogHeader` derives the depth profile, temperatures, category and device properties
 * from it. Both types are written to XML and read back through `roundTrip`. The icon comes from
 * the source type or, failing that, from a device fingerprint saved in `LogRegistry` for the log's
 * id. `data` is shared with `DiveLogStoreTest`.
 */
package com.galrelin.common.bluebuddyapp.log;

import static org.junit.Assert.*;

import com.galrelin.common.bluebuddy.data.BlueBuddyHeaderInfo;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddyapp.resources.ComputerIcons;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.xml.XmlStringReader;
import com.galrelin.common.serialize.xml.XmlStringWriter;
import com.galrelin.common.util.DiveDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlueBuddyLogTest {

    /**
     * Builds a complete three-sample log; only the source type varies, since it decides the
     * computer id and the icon.
     */
    static BlueBuddyLogData data(String type) {
        BlueBuddyLogData d = new BlueBuddyLogData();
        d.setSource("AA:BB");
        d.setSourceType(type);
        d.setSourceName("Buddy 1");
        BlueBuddyHeaderInfo h = new BlueBuddyHeaderInfo();
        h.completed = true;
        h.diveTime = 600;
        h.logNumber = 7;
        h.numSamples = 3;
        // `DiveDateTime` takes a zero-based month here: (2024, 4, 3) formats as 2024-05-03, as the
        // test below asserts.
        h.startTime = new DiveDateTime(2024, 4, 3);
        d.setHeader(h);
        // 0.1 mbar: surface, 10 m and 5 m of sea water
        d.addSample(new DiveSample(0, 10132, 24.5f));
        d.addSample(new DiveSample(10, 20184, 18f));
        d.addSample(new DiveSample(20, 15158, 19.5f));
        return d;
    }

    /**
     * Writes `in` under the tag "log", asserts that reading it back into `out` succeeds, and
     * returns `out` typed so the caller can inspect it.
     */
    static <T extends Serializable> T roundTrip(Serializable in, T out) throws Exception {
        XmlStringWriter w = new XmlStringWriter();
        w.writeObject("log", in);
        assertTrue(new XmlStringReader(w.toString()).readObject("log", out));
        return out;
    }

    @Test
    public void logDataRoundTripAndRecentSamples() throws Exception {
        BlueBuddyLogData d = roundTrip(data("GalreLin-bluebuddy"), new BlueBuddyLogData());
        assertEquals("AA:BB", d.getSource());
        assertEquals("GalreLin-bluebuddy", d.getSourceType());
        assertEquals("Buddy 1", d.getSourceName());
        assertTrue(d.getHeader().completed);
        assertEquals(600, d.getHeader().diveTime);
        assertEquals(7, d.getHeader().logNumber);
        assertEquals(3, d.getHeader().numSamples);
        assertEquals("2024-05-03 00:00:00", d.getHeader().startTime.format("yyyy-MM-dd HH:mm:ss"));
        assertEquals(3, d.getSampleCount());
        assertEquals(20184, d.getSamples()[1].pressure);
        assertEquals(19.5f, d.getSamples()[2].temperature, 0);

        // After a fourth sample is added, the sample at t = 10 still counts as recent but the one
        // at t = 0 no longer does. An empty log has no recent sample at all.
        d.addSample(new DiveSample(30, 10132, 20f));
        assertTrue(d.hasRecentSample(new DiveSample(10, 20184, 18f)));
        assertFalse(d.hasRecentSample(new DiveSample(0, 10132, 24.5f)));
        assertFalse(new BlueBuddyLogData().hasRecentSample(new DiveSample(0, 0, 0)));
    }

    @Test
    public void headerFromData() throws Exception {
        BlueBuddyLogHeader h = new BlueBuddyLogHeader(data("GalreLin-bluebuddy"));
        // The max depth is 10 m, taken from the deepest pressure, 20184 in 0.1 mbar; the third
        // sample converts to 5 m.
        assertEquals(10f, h.getProfile().getMaxDepth(), 0.01f);
        assertEquals(5f, h.getProfile().getDepthProfile().get(2).y, 0.01f);
        assertEquals(18f, h.getUserData().getMinTemperature(), 0);
        assertEquals(24.5f, h.getUserData().getSurfaceTemperature(), 0);
        assertEquals(4, h.getUserData().getCategory());
        h.setSite(new DiveSite("Lake", 10.3323f, 1f));
        // Setting a site changes the pressure-to-depth conversion, moving the max depth from 10 to
        // 10.25 m.
        assertEquals(10.25f, h.getProfile().getMaxDepth(), 0.01f);
        assertEquals("Lake", h.getDetails().getSite().getName());

        assertEquals("Buddy 1", h.getValue("bb_device_name"));
        // The computer id follows `bb_device_type`: bluebuddy gives 339, techbuddy 340 and DCbuddy
        // none.
        assertEquals("339", h.getValue("DiveLogHeader.computer_id"));
        h.setProperty("bb_device_name", "Other");
        h.setProperty("sci_diver", "Ann Lee");
        assertEquals("Other", h.getValue("bb_device_name"));
        assertEquals("Ann Lee", h.getValue("sci_diver"));
        h.removeProperty("bb_device_name");
        assertNull(h.getValue("bb_device_name"));
        h.setProperty("bb_device_type", "GalreLin-techbuddy");
        assertEquals("340", h.getValue("DiveLogHeader.computer_id"));
        h.setProperty("bb_device_type", "GalreLin-DCbuddy");
        assertNull(h.getValue("DiveLogHeader.computer_id"));

        BlueBuddyHeaderInfo info = h.buildHeaderInfo();
        assertEquals(7, info.logNumber);
        assertEquals(600, info.diveTime);
        // `buildHeaderInfo` reports zero samples even though the data held three; only the header
        // fields are rebuilt.
        assertEquals(0, info.numSamples);

        // Reading back into a header created with `StorageType.Local` restores the device id, the
        // properties, the header info and all three temperatures.
        BlueBuddyLogHeader back = roundTrip(new BlueBuddyLogHeader(data("SmartDiveBuddy")),
                new BlueBuddyLogHeader(DiveLogHeader.StorageType.Local));
        assertEquals("AA:BB", back.getDeviceId());
        assertEquals("SmartDiveBuddy", back.getValue("bb_device_type"));
        assertEquals("Buddy 1", back.getValue("bb_device_name"));
        assertEquals(600, back.buildHeaderInfo().diveTime);
        assertEquals(7, back.buildHeaderInfo().logNumber);
        assertEquals("2024-05-03", back.buildHeaderInfo().startTime.format("yyyy-MM-dd"));
        assertEquals(3, back.getProfile().getTemperatures().size());
        assertEquals(ComputerIcons.ic_computer_sdb_128, back.getIconResource());
    }

    @Test
    public void iconFromFingerprintRegistry() {
        // An unknown source type gives no icon (0) until a fingerprint record with this log's id
        // is saved. Make 1, model 14 then selects the Suunto D9 icon.
        BlueBuddyLogHeader h = new BlueBuddyLogHeader(data("unknown"));
        LogRegistry.getInstance().open(RuntimeEnvironment.getApplication());
        assertEquals(0, h.getIconResource());
        LogFingerprintRecord r = new LogFingerprintRecord();
        r.logId = h.getLogId();
        r.fingerprint = new byte[] {1};
        r.devMake = 1;
        r.devModel = 14;
        r.devSerial = "245";
        LogRegistry.getInstance().getFingerprintAdapter().save(r);
        assertEquals(ComputerIcons.dc_suunto_d9, h.getIconResource());
    }
}
