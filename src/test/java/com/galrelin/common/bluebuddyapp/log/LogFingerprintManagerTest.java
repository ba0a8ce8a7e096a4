/*
 * Exercises `LogFingerprintManager`, a store of fingerprint records keyed by log id and device. It
 * must be opened before use. Saving the same record again updates it in place, and device lookups
 * return the record with the latest log time. Every cursor handed to `fromCursor` is captured so
 * the test can check that all were closed. A second test maps make and model numbers to device
 * codes and icons.
 */
package com.galrelin.common.bluebuddyapp.log;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.galrelin.common.bluebuddyapp.resources.ComputerIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogFingerprintManagerTest {

    /**
     * The first fingerprint byte varies with `fp`; the device is always make 1, model 14, serial
     * "245".
     */
    static LogFingerprintRecord record(String logId, int fp, long time) {
        LogFingerprintRecord r = new LogFingerprintRecord();
        r.logId = logId;
        r.fingerprint = new byte[] {(byte) fp, 2, 3};
        r.devMake = 1;
        r.devModel = 14;
        r.devSerial = "245";
        r.logTime = time;
        return r;
    }

    @Test
    public void storesAndFindsFingerprints() {
        List<Cursor> cursors = new ArrayList<>();
        // Captures each cursor passed to `fromCursor`, so the end of the test can assert that the
        // manager closed every one.
        LogFingerprintManager m = new LogFingerprintManager() {
            @Override
            protected LogFingerprintRecord fromCursor(Cursor cursor) {
                cursors.add(cursor);
                return super.fromCursor(cursor);
            }
        };
        // Any query before `open` throws `IllegalStateException`.
        try {
            m.findByLogId("a");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(m.open(RuntimeEnvironment.getApplication()));

        LogFingerprintRecord a = record("a", 1, 60000);
        m.save(a);
        // `save` fills in a non-negative id on the record it is given.
        assertTrue(a.id >= 0);
        m.save(record("b", 2, 120001));
        assertEquals("b", m.findByDevice(1, 14, "245").logId);
        assertEquals(60000, m.findByLogId("a").logTime);
        // Times appear to be rounded up to whole minutes: 120001 is read back as 180000, while
        // 60000 stays 60000.
        assertEquals(180000, m.findByLogId("b").logTime);

        a.logTime = 600000;
        // Re-saving `a` with a later time keeps its id and makes it the device's latest record
        // again.
        m.save(a);
        assertEquals(a.id, m.findByLogId("a").id);
        assertEquals("a", m.findByDevice(1, 14, "245").logId);
        assertNull(m.findByDevice(1, 14, "999"));
        assertNull(m.findByLogId(""));

        // The match is on device and fingerprint, not log id, so a record named "x" with a's
        // fingerprint bytes {1, 2, 3} is found.
        assertTrue(m.hasFingerprintOf(record("x", 1, 0)));
        assertFalse(m.hasFingerprint(1, 14, "245", new byte[] {9}));
        m.deleteByLogId("a");
        assertNull(m.findByLogId("a"));
        assertFalse(m.hasFingerprintOf(record("x", 1, 0)));
        // Deleting a leaves b untouched.
        assertArrayEquals(new byte[] {2, 2, 3}, m.findByLogId("b").fingerprint);
        for (Cursor c : cursors)
            assertTrue(c.isClosed());
    }

    @Test
    public void deviceTypeAndCode() {
        // The code and the icon are looked up separately. Make 17, model 17753 has a code but no
        // icon (0); make 33 has an icon but no code; make 5 has neither.
        LogFingerprintRecord r = new LogFingerprintRecord();
        r.devMake = 2;
        r.devModel = 14;
        assertEquals("245", r.getDeviceCode());
        assertEquals(ComputerIcons.dc_suunto_zoop, r.getDeviceType());
        r.devMake = 17;
        r.devModel = 16964;
        assertEquals("132", r.getDeviceCode());
        assertEquals(ComputerIcons.dc_oc_atom2, r.getDeviceType());
        r.devModel = 17753;
        assertEquals("367", r.getDeviceCode());
        assertEquals(0, r.getDeviceType());
        r.devMake = 33;
        r.devModel = 99;
        assertNull(r.getDeviceCode());
        assertEquals(ComputerIcons.dc_mares_puck, r.getDeviceType());
        r.devMake = 5;
        assertEquals(0, r.getDeviceType());
    }
}
