/*
 * Checks the whole log download from start to finish against a simulated DCbuddy: `LogDownload`
 * reads the connected dive computer, saves new logs as files under `divelogs` and reports a count
 * and an error. A second run on the same device reports no new logs, so the saved logs'
 * fingerprints are evidently checked before anything is reported. Losing the link gives a fixed
 * error message.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import static com.galrelin.stubs.dcbuddy.DcBuddyDevice.waitFor;
import static org.junit.Assert.*;

import android.content.Context;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat;
import com.galrelin.stubs.dcbuddy.DcBuddyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogDownloadTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Starts a download and blocks for up to 60000 ms until `onFinished` fires. The one-element
     * array lets the anonymous listener hand back its result. The count and the error are joined
     * into one string, so a run with no error reads as "3 null".
     */
    private String download() {
        String[] res = { null };
        new LogDownload(ctx).start(new LogDownload.Listener() {
            public void onProgress(int done, int total) { }
            public void onFinished(int newLogs, String error) { res[0] = newLogs + " " + error; }
        });
        assertTrue(waitFor(() -> res[0] != null, 60000));
        return res[0];
    }

    @Test
    public void downloadSavesNewLogsSoSecondFindsNone() {
        DcBuddyDevice.connect(DumpFormat.SuuntoModern, SuuntoDownloadTest.modernImage(new byte[3][], 60269), false).model = 25;
        assertEquals("3 null", download());
        // Each new log becomes one file, so three logs give three entries.
        assertEquals(3, new File(ctx.getFilesDir(), "divelogs").list().length);
        assertEquals("0 null", download());
    }

    @Test
    public void oldComputerAfterModernProtocolFailsAndNoLinkRefused() {
        DcBuddyDevice.connect(DumpFormat.SuuntoOld, SuuntoDownloadTest.oldImage(SuuntoDownloadTest.oldDive(40, 3),
                SuuntoDownloadTest.oldDive(50, 2)), true);
        assertEquals("2 null", download());
        assertEquals("0 null", download());
        // Once the link is gone, `start` still finishes through the listener, with zero logs and
        // an error instead of an exception.
        DeviceLink.getInstance().disconnect();
        assertEquals("0 The DCbuddy is not connected", download());
    }
}
