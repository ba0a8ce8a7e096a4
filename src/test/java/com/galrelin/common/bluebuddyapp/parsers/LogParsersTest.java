/*
 * Feeds hand-built byte layouts to the two log parsers and checks the resulting profile and
 * header. `ProfileLogParser` reads model 25 logs with little-endian fields and five-byte samples.
 * `TankedLogParser` reads model 22 logs whose depth deltas in feet run backwards from a trailer.
 * `source` wraps the bytes with serial 4711, which both parsers copy into the user data.
 */
package com.galrelin.common.bluebuddyapp.parsers;

import static org.junit.Assert.*;

import com.galrelin.common.bluebuddy.DeviceInfo;
import com.galrelin.common.bluebuddyapp.transfer.logs.LogSource;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.simulation.tank.TankType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogParsersTest {

    /**
     * Taking ints lets the tests write unsigned values such as 0xEC or 255 without casts; each
     * value is narrowed to a byte.
     */
    static LogSource source(int model, int[] bytes) {
        LogSource s = new LogSource();
        s.model = model;
        s.data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) s.data[i] = (byte) bytes[i];
        s.device = new DeviceInfo();
        s.device.serialNumber = 4711;
        return s;
    }

    /**
     * Only the low byte is masked; the high byte is `v >> 8` unmasked, so callers keep `v` within
     * 0 to 65535.
     */
    static void le(int[] d, int at, int v) {
        d[at] = v & 0xff;
        d[at + 1] = v >> 8;
    }

    @Test
    public void modernLog() {
        int[] d = new int[146];
        // 1230 cm at offset 13 is the 12.3 m max depth asserted below, not the 12 m deepest
        // sample.
        le(d, 13, 1230);
        le(d, 17, 1);
        le(d, 23, 2023);
        d[25] = 6; d[26] = 15; d[27] = 10; d[28] = 20; d[29] = 30;
        // Offset 34 is the sample interval: four samples at 10 s give sample 2 at x = 20 and a
        // duration of 40.
        d[34] = 10;
        d[0x69] = 3; d[0x6a] = 7; d[0x6e] = 0x68;
        le(d, 119, 3);
        // samples: depth cm, temperature 0.1 C, pressure; then marker 1 with the next block's count
        int[][] samples = {{121, 500, 215, 200}, {126, 1200, 0, 190}, {131, 300, 65535, 180}, {141, 0, 200, 170}};
        for (int[] s : samples) {
            le(d, s[0], s[1]);
            le(d, s[0] + 2, s[2]);
            d[s[0] + 4] = s[3];
        }
        // The marker at 136 ends the first block of 3 samples (count at 119). The count 1 at 139
        // adds one more sample at 141, giving 4 in all.
        d[136] = 1;
        le(d, 139, 1);

        DiveLogHeader h = new ProfileLogParser(source(25, d)).parse(RuntimeEnvironment.getApplication());
        DiveLogProfile p = h.getProfile();
        assertEquals(4, p.getSampleCount());
        assertEquals(12f, p.getDepthProfile().get(1).y, 0.001f);
        assertEquals(20f, p.getDepthProfile().get(2).x, 0);
        assertEquals(12.3f, p.getMaxDepth(), 0.001f);
        assertEquals(40f, p.getDuration(), 0);
        assertEquals(170f, p.getPressureProfile().get(3), 0);
        assertEquals("[21.5, 20.0, 20.0, 20.0]", p.getTemperatures().toString());
        assertEquals("2023-06-15 10:20:30", h.getDate().format("yyyy-MM-dd HH:mm:ss"));
        assertEquals(4711, h.getUserData().getDeviceSerial());
        assertEquals(4, h.getUserData().getCategory());
        assertEquals(40f, h.getUserData().getDuration(), 0);
    }

    @Test
    public void oldLog() {
        // header, then depth deltas in feet read backwards from the trailer: +10, +15, event, -20, end
        int[] d = {0, 6, 0, 200, 0, 5, 5, 0x80, 0xEC, 0x7A, 15, 10,
                45, 9, 3, 7, 23, 90, 0, 32, 100, 0, 20, 0, 0, 2};
        // The depths sum up in feet as 10, 25, then 5, each times 0.3048 m: 25 ft = 7.62 m and 5
        // ft = 1.524 m. Samples are 30 s apart, so sample 2 is at 60.
        DiveLogHeader h = new TankedLogParser(source(22, d)).parse(RuntimeEnvironment.getApplication());
        DiveLogProfile p = h.getProfile();
        assertEquals(3, p.getSampleCount());
        assertEquals(7.62f, p.getDepthProfile().get(1).y, 0.001f);
        assertEquals(1.524f, p.getDepthProfile().get(2).y, 0.001f);
        assertEquals(60f, p.getDepthProfile().get(2).x, 0);
        assertEquals(7.62f, p.getMaxDepth(), 0.001f);
        assertEquals(120f, p.getDiveTime(), 0);
        assertEquals(TankType.Model.AL80, p.getTank().getType().name);
        assertEquals(12f, p.getTank().volume, 0);
        assertEquals(200f, p.getTank().endPressure, 0);
        // The byte 32 in the header becomes the fraction 0.32.
        assertEquals(0.32f, p.getTank().fraction, 0.0001f);
        // The date bytes 45, 9, 3, 7, 23 read as minute, hour, day, month and two-digit year.
        assertEquals("2023-07-03 09:45:00", h.getDate().format("yyyy-MM-dd HH:mm:ss"));
        assertEquals(90, h.getUserData().getSurfaceInterval());
        assertEquals(200f, h.getUserData().getPressure(), 0);
        assertEquals(4711, h.getUserData().getDeviceSerial());
        assertEquals(4, h.getUserData().getCategory());
    }
}
