/*
 * Drives the two Suunto protocol downloaders against memory images built here and served by the
 * stub device. `run` collects every record and bundle the downloader emits and waits for
 * `onFinished`. `stored` seeds a fingerprint store so a later download can stop early. The image
 * builders are package-private, so `LogDownloadTest` reuses them. The modern image wraps one log
 * across the end of its ring, and the old image packs length-prefixed dives.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import static com.galrelin.stubs.dcbuddy.DcBuddyDevice.waitFor;
import static org.junit.Assert.*;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintManager;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintRecord;
import com.galrelin.stubs.dcbuddy.DcBuddyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuuntoDownloadTest {
    /**
     * `run` clears both lists before each download, so they only ever hold the output of the
     * latest call.
     */
    private final List<LogRecord> records = new ArrayList<>();
    private final List<LogBundle> bundles = new ArrayList<>();
    /**
     * Wrapping the error in an array tells "finished with a null error" apart from "not finished
     * yet", which is the case while `end` itself is null.
     */
    private String[] end;

    /**
     * Writes a 16-bit value little-endian, low byte first: 1000 becomes bytes 0xE8, 0x03.
     */
    private static void le(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /** Modern (model 25) image: three 144-byte logs, newest first; the oldest, at wrapAt, wraps at 60400. */
    static byte[] modernImage(byte[][] logs, int wrapAt) {
        byte[] m = new byte[65536];
        // These four bytes match the serial string "12345678" that the fingerprint test stores for
        // this device.
        m[36] = 0x12; m[37] = 0x34; m[38] = 0x56; m[39] = 0x78;
        le(m, 400, 1000);
        // The word at 402 holds 3, matching the three logs written below.
        le(m, 402, 3);
        le(m, 406, 0xFFFF);
        // Each row is {start address, first word, second word}. The logs chain 1000 → 2000 →
        // wrapAt → 1000, and the second word is the address just past each log's end. For the
        // wrapped log with wrapAt 60269, 131 bytes fit before 60400 and 13 continue at 410, so its
        // end is 410 + 144 − 131 = 423.
        int[][] at = { { 1000, 2000, 1144 }, { 2000, wrapAt, 2144 }, { wrapAt, 1000, 410 + 144 - (60400 - wrapAt) } };
        for (int i = 0; i < 3; i++) {
            // Hands each log's exact bytes back through `logs`, so callers can compare them with
            // the downloaded bundles.
            byte[] b = logs[i] = new byte[144];
            le(b, 0, at[i][1]);
            le(b, 2, at[i][2]);
            // Offsets 23 to 29 hold the year, month, day and time. The month 5 − i makes every
            // log's date different and keeps them newest first.
            le(b, 23, 2024);
            b[25] = (byte) (5 - i); b[26] = 3; b[27] = 10; b[28] = 20; b[29] = 30; b[34] = 20;
            b[105] = 3; b[106] = 7; b[110] = 0x68;
            le(b, 119, 4);
            for (int s = 0; s < 4; s++) {
                // Sample depths come out as 500, 1300, 1300, 500 for s = 0 to 3.
                le(b, 121 + 5 * s, 500 + 400 * s * (3 - s));
                le(b, 123 + 5 * s, 250);
                b[125 + 5 * s] = 100;
            }
            b[141] = 2;
            // `first` is how many bytes fit before the wrap at 60400; the rest continue from 410.
            // For logs far from the end `first` is 144, and the second copy moves nothing.
            int first = Math.min(144, 60400 - at[i][0]);
            System.arraycopy(b, 0, m, at[i][0], first);
            System.arraycopy(b, first, m, 410, 144 - first);
        }
        return m;
    }

    /**
     * Builds an n-byte dive whose date sits in the trailer at n − 14. `day` is the one value that
     * differs between dives, so each dive gets its own fingerprint.
     */
    static byte[] oldDive(int n, int day) {
        byte[] d = new byte[n];
        d[1] = 6; d[3] = 100; d[5] = (byte) 0x80;
        d[n - 15] = 10; d[n - 16] = 10; d[n - 17] = -10; d[n - 18] = -10;
        int t = n - 14;
        d[t] = 30; d[t + 1] = 9; d[t + 2] = (byte) day; d[t + 3] = 6; d[t + 4] = 24;
        d[t + 5] = 60; d[t + 7] = 21; d[t + 8] = 90; d[t + 10] = 20; d[t + 13] = 30;
        return d;
    }

    /** Old image: header (3 logs, model 12, serial 0A0B0C0D), then the dives newest first. */
    static byte[] oldImage(byte[]... dives) {
        byte[] m = new byte[4096];
        m[35] = 3; m[36] = 12; m[38] = 0x0A; m[39] = 0x0B; m[40] = 0x0C; m[41] = 0x0D;
        // Dives follow one after another from `OLD_LOGS`. Each has a 2-byte big-endian length, so
        // a 40-byte dive is prefixed 0x00, 0x28, and `a` moves on by 2 + length.
        int a = DcBuddyDevice.OLD_LOGS;
        for (byte[] d : dives) {
            m[a] = (byte) (d.length >> 8);
            m[a + 1] = (byte) d.length;
            System.arraycopy(d, 0, m, a + 2, d.length);
            a += 2 + d.length;
        }
        return m;
    }

    /**
     * The `after` actions run once the download has started but before waiting, so a test can
     * break the link mid-transfer. The return value is the error passed to `onFinished`, and null
     * means success.
     */
    private String run(SuuntoProtocolDownloader d, LogFingerprintManager fp, Runnable... after) {
        records.clear();
        bundles.clear();
        end = null;
        d.setListener(new SuuntoProtocolDownloader.Listener() {
            public void onRecord(LogRecord r) { records.add(r); }
            public void onBundle(LogBundle b) { bundles.add(b); }
            public void onProgress(int done, int total) { }
            public void onFinished(String error) { end = new String[] { error }; }
        });
        d.start(fp);
        for (Runnable r : after)
            r.run();
        assertTrue(waitFor(() -> end != null, 60000));
        return end[0];
    }

    /**
     * Opens a fingerprint manager on the app context and saves one record for the given make,
     * model and serial. The downloader then treats that fingerprint as already downloaded.
     */
    private LogFingerprintManager stored(int make, int model, String serial, byte[] fingerprint) {
        LogFingerprintManager fp = new LogFingerprintManager();
        fp.open(RuntimeEnvironment.getApplication());
        LogFingerprintRecord r = new LogFingerprintRecord();
        r.devMake = make;
        r.devModel = model;
        r.devSerial = serial;
        r.fingerprint = fingerprint;
        fp.save(r);
        return fp;
    }

    @Test
    public void modernDownloadReadsWrappedLogAndStopsAtStoredFingerprint() {
        byte[][] logs = new byte[3][];
        // the oldest log's header wraps too
        DcBuddyDevice.connect(DumpFormat.SuuntoModern, modernImage(logs, 60330), false).model = 25;
        // Only the oldest, wrapped log is checked here; the wrap point 60330 puts even its header
        // across the wrap.
        assertNull(run(new SuuntoModDownloader(DeviceLink.getInstance()), null));
        assertArrayEquals(logs[2], bundles.get(2).data);
        DcBuddyDevice.connect(DumpFormat.SuuntoModern, modernImage(logs, 60269), false).model = 25;
        assertNull(run(new SuuntoModDownloader(DeviceLink.getInstance()), null));
        assertEquals(3, bundles.size());
        for (int i = 0; i < 3; i++)
            assertArrayEquals(logs[i], bundles.get(i).data);
        assertEquals(3, records.size());
        // The stored fingerprint is the second-newest log's. The run then yields one bundle and
        // two records, so the download stops there.
        assertNull(run(new SuuntoModDownloader(DeviceLink.getInstance()), stored(1, 25, "12345678", records.get(1).fingerprint)));
        assertEquals(2, records.size());
        assertEquals(1, bundles.size());
    }

    @Test
    public void oldDownloadSkipsOverlongLogAndStopsAtEndOrFingerprint() {
        // The 600-byte dive is skipped as overlong, so the bundles are the 40- and 60-byte dives
        // in order.
        byte[][] dives = { oldDive(40, 3), oldDive(600, 2), oldDive(60, 1) };
        DcBuddyDevice.connect(DumpFormat.SuuntoOld, oldImage(dives), true);
        SuuntoOldDownloader d = new SuuntoOldDownloader(DeviceLink.getInstance());
        assertNull(run(d, null));
        // a reply whose last chunk lacks its checksum byte is rejected
        assertEquals(0, d.onPacket(new byte[] { 9, 2, 1, 2 }));
        assertEquals(2, bundles.size());
        assertArrayEquals(dives[0], bundles.get(0).data);
        assertArrayEquals(dives[2], bundles.get(1).data);
        // With the fingerprint of the second record stored, only one bundle is downloaded.
        assertNull(run(new SuuntoOldDownloader(DeviceLink.getInstance()), stored(2, 12, "0A0B0C0D", records.get(1).fingerprint)));
        assertEquals(1, bundles.size());
    }

    @Test
    public void badRepliesAreAskedAgainThenFailAndLostLinkFails() {
        DcBuddyDevice dc = DcBuddyDevice.connect(DumpFormat.SuuntoOld, oldImage(oldDive(40, 3), oldDive(60, 1)), true);
        // Three bad replies are still recovered from by asking again, but six are not, and the run
        // ends with the "No valid reply" error.
        dc.injectFaults(3, 0);
        assertNull(run(new SuuntoOldDownloader(DeviceLink.getInstance()), null));
        assertEquals(2, bundles.size());
        dc.injectFaults(6, 0);
        assertEquals("No valid reply from the dive computer", run(new SuuntoOldDownloader(DeviceLink.getInstance()), null));
        // `dc::drop` runs after the download has started, so the link is lost while the transfer
        // is running.
        assertEquals("Link to the dive computer lost", run(new SuuntoOldDownloader(DeviceLink.getInstance()), null, dc::drop));
    }

    @Test
    public void modelLayoutForModel() {
        // `dataBlock` is a block index, not an address: 0x1400 / 16 = 320 blocks of 16 bytes.
        ModelLayout l = ModelLayout.forModel(DeviceCatalog.DeviceModel.OceanicOci);
        assertEquals(0x10C0, l.headerStart);
        assertEquals(0x1400 / 16, l.dataBlock);
        assertEquals(16, l.blockSize);
        assertEquals(0xFE00, ModelLayout.forModel(DeviceCatalog.DeviceModel.AerisA300).maxAddress);
    }
}
