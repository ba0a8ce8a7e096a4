/*
 * Drives MemoryDumpTask against a simulated dive computer that serves a fixed random image, and
 * checks that each dump returns exactly the requested byte range. Each dump call builds a fresh
 * task whose listener counts progress callbacks and queues results. result waits for and removes
 * the oldest result, so tests consume results in the order their dumps were started. The cases
 * cover the diagnostic screen's own settings, every format in linear and paged reads, retried
 * faults, and the ways a dump can end early.
 */
package com.galrelin.common.bluebuddy.communication.divecomputer;

import static com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat.*;
import static com.galrelin.stubs.dcbuddy.DcBuddyDevice.waitFor;
import static org.junit.Assert.*;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.bluebuddyapp.activities.BlueBuddySettingsActivity;
import com.galrelin.stubs.dcbuddy.DcBuddyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MemoryDumpTaskTest {
    /**
     * The simulated memory holds 4096 bytes, which covers the largest range any test dumps, 0 to
     * 0x1000.
     */
    private final byte[] image = new byte[0x1000];
    private final List<MemoryDumpTask.Result> results = new ArrayList<>();
    private int progress;

    {
        // A fixed seed makes the image, and so the expected hex, the same on every run.
        new Random(7).nextBytes(image);
    }

    private MemoryDumpTask dump(DumpFormat f, int start, int end, int step, boolean paged) {
        // Progress is reset for each dump but results are shared, so a test must take each result
        // before starting the next comparison.
        progress = 0;
        MemoryDumpTask t = new MemoryDumpTask();
        MemoryDumpTask.Config c = t.createConfig();
        c.format = f;
        c.startAddress = start;
        c.endAddress = end;
        c.stepSize = step;
        c.paged = paged;
        c.listener = new MemoryDumpTask.Listener() {
            public void onProgress(MemoryDumpTask.Progress p) { progress++; }
            public void onResult(MemoryDumpTask.Result r) { results.add(r); }
        };
        // Runs asynchronously; callers wait for it through result() or waitFor.
        t.execute(c);
        return t;
    }

    private MemoryDumpTask.Result result() {
        // Fails the test if no result arrives within 30 seconds.
        assertTrue(waitFor(() -> !results.isEmpty(), 30000));
        return results.remove(0);
    }

    private void assertDumped(int start, int end, MemoryDumpTask.Result r) {
        // When success is false, the task's message becomes the failure text.
        assertTrue(r.message, r.success);
        // The data must match the image slice exactly, so an extra or missing byte also fails.
        assertArrayEquals(Arrays.copyOfRange(image, start, end), r.data);
    }

    @Test
    public void diagnosticScreenDumpsWithItsSettings() {
        DcBuddyDevice.connect(SuuntoModern, image, false);
        BlueBuddySettingsActivity a = Robolectric.buildActivity(BlueBuddySettingsActivity.class).setup().get();
        a.showFragment("com.galrelin.common.bluebuddy.fragments.DcDiagnosticFragment");
        // Idling the main looper runs the pending fragment transaction before any views are looked
        // up.
        shadowOf(getMainLooper()).idle();
        a.findViewById(R.id.dcdiag_settings).performClick();
        shadowOf(getMainLooper()).idle();
        PreferenceFragment p = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) p.findPreference("dcdiag_start")).setText("0x40");
        ((EditTextPreference) p.findPreference("dcdiag_end")).setText("0x130");
        ((EditTextPreference) p.findPreference("dcdiag_delay")).setText("0");
        // Clicks the item at position 6 of the settings list and idles so the transaction it
        // starts has run before the start button is looked up.
        p.getPreferenceScreen().onItemClick(null, null, 6, 0);
        shadowOf(getMainLooper()).idle();
        a.findViewById(R.id.dcdiag_start).performClick();
        TextView out = a.findViewById(R.id.dcdiag_output);
        // 0x130 - 0x40 = 0xF0, so the configured range should report 240 bytes; no faults are
        // injected, so zero retries are expected.
        assertTrue(waitFor(() -> out.getText().toString().startsWith("240 bytes, 0 retries\nHW: DCB-2"), 20000));
        // The output prints rows of 16 bytes, each after a newline and its 4-digit hex address;
        // this builds the expected row for 0x40 to 0x4F.
        StringBuilder line = new StringBuilder("\n0040 ");
        for (int i = 0x40; i < 0x50; i++)
            line.append(String.format(" %02X", image[i]));
        assertTrue(out.getText().toString().contains(line));
    }

    @Test
    public void linearDumpInEachFormatAndPagedDump() {
        // Each format is paired with its step size; dumping exactly two steps from 0x100 should
        // give two progress callbacks, one per block.
        Object[][] cases = { { SuuntoModern, 120 }, { SuuntoOld, 32 }, { OceanicOcx, 16 }, { OceanicAtmosAI, 16 },
                { OceanicVeo250, 64 }, { MaresOld, 32 }, { MaresPuck2, 64 } };
        for (Object[] c : cases) {
            int step = (Integer) c[1];
            // Reconnecting for each case gives the device the matching format over the same image.
            DcBuddyDevice.connect((DumpFormat) c[0], image, true);
            dump((DumpFormat) c[0], 0x100, 0x100 + 2 * step, step, false);
            assertDumped(0x100, 0x100 + 2 * step, result());
            assertEquals(2, progress);
        }
        // The paged read spans 0x80 bytes with step 64, so two blocks again, and it starts at
        // 0x10, off a 64-byte boundary.
        dump(SuuntoModern, 0x10, 0x90, 64, true);
        assertDumped(0x10, 0x90, result());
        assertEquals(2, progress);
    }

    @Test
    public void badChecksumAndErrorFlagAreRetried() {
        DcBuddyDevice dc = DcBuddyDevice.connect(SuuntoOld, image, true);
        dc.injectFaults(2, 0);
        // Two 32-byte blocks cover 0 to 64.
        dump(SuuntoOld, 0, 64, 32, false);
        MemoryDumpTask.Result r = result();
        assertDumped(0, 64, r);
        // The error count matches what was injected before the dump, and the data still comes back
        // whole after the retries.
        assertEquals(2, r.errorCount);
        dc.injectFaults(1, 5);
        dump(SuuntoOld, 0, 64, 32, false);
        r = result();
        assertDumped(0, 64, r);
        assertEquals(1, r.errorCount);
        // a paged reply that overflows once, after the link reported it receiving
        dc = DcBuddyDevice.connect(SuuntoModern, image, false);
        // The same checks on a paged dump in the other format, where one retry is expected.
        dc.injectFaults(1, 0);
        dump(SuuntoModern, 0x10, 0x90, 64, true);
        r = result();
        assertDumped(0x10, 0x90, r);
        assertEquals(1, r.errorCount);
    }

    @Test
    public void cancelLostLinkAndBadRangeEndWithOneResult() {
        DcBuddyDevice dc = DcBuddyDevice.connect(SuuntoOld, image, true);
        // A start of 0x40 above an end of 0x20 fails at once with a message, before anything is
        // read.
        dump(SuuntoOld, 0x40, 0x20, 32, false);
        assertEquals("End address < Start address", result().message);
        // A full 0x1000 dump in 32-byte steps takes 128 blocks, long enough to cancel after the
        // first progress callback.
        MemoryDumpTask t = dump(SuuntoOld, 0, 0x1000, 32, false);
        assertTrue(waitFor(() -> progress > 0, 5000));
        t.cancel(true);
        // A cancel still delivers exactly one result, carrying the cancel message.
        assertEquals("Operation canceled", result().message);
        dump(SuuntoOld, 0, 0x1000, 32, false);
        assertTrue(waitFor(() -> progress > 0, 5000));
        // Dropping the link mid-dump is expected to end it with success false and the same message
        // as a cancel.
        dc.drop();
        MemoryDumpTask.Result r = result();
        assertFalse(r.success);
        assertEquals("Operation canceled", r.message);
        // Waits 1.5 seconds on a condition that never holds, then checks that no late second
        // result came from any of the three dumps.
        waitFor(() -> false, 1500);
        assertTrue(results.isEmpty());
    }
}
