/*
 * Keeps logs in a sorted in-memory list and mirrors each one in an XML file named by log id in a
 * divelogs directory under the app's files dir. saveLog writes the file first and updates the list
 * only when the write succeeded. sync discards the list and rebuilds it from the files, so the
 * list holds earlier sessions' logs only after sync. Each file stores the header's class name,
 * which sync uses to create the same subclass by reflection. getRelatedLogs reads only the
 * in-memory list.
 */
package com.galrelin.common.divelog.data;

import android.content.Context;
import android.util.Log;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.xml.XmlStringReader;
import com.galrelin.common.serialize.xml.XmlStringWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The local log store: one XML file per log in the app's files dir, held newest first. */
public class DiveLogSortField {
    private static final String TAG = "DiveLogSortField";
    /**
     * Kept sorted after every change: dated logs newest first, undated ones last.
     */
    private final List<DiveLogHeader> logs = new ArrayList<DiveLogHeader>();

    private static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "divelogs");
        dir.mkdirs();
        return dir;
    }

    private void sort() {
        Collections.sort(logs, new Comparator<DiveLogHeader>() {
            @Override
            public int compare(DiveLogHeader a, DiveLogHeader b) {
                // Undated logs sort after dated ones and equal to each other: [undated, older,
                // newer] becomes [newer, older, undated].
                if (a.getDate() == null || b.getDate() == null)
                    return a.getDate() == null ? (b.getDate() == null ? 0 : 1) : -1;
                return b.getDate().compareTo(a.getDate());
            }
        });
    }

    public void saveLog(Context context, DiveLogHeader log) {
        XmlStringWriter w = new XmlStringWriter();
        try {
            w.beginElement("dive_log");
            w.writeAttribute("class", log.getClass().getName());
            log.serialize(w);
            w.endElement();
            // Named by log id, so saving a log again overwrites its file.
            OutputStream out = new FileOutputStream(new File(dir(context), log.getLogId() + ".xml"));
            try {
                out.write(w.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // A failed serialization or write leaves the in-memory list unchanged.
            Log.w(TAG, "Log not saved", e);
            return;
        }
        // Removing every entry with the same id first keeps each id in the list once; going
        // backwards keeps the removal from skipping entries.
        for (int i = logs.size() - 1; i >= 0; i--)
            if (logs.get(i).getLogId().equals(log.getLogId())) logs.remove(i);
        logs.add(log);
        sort();
    }

    /** The other stored logs of the log's dive site, newest first; -1 = no limit. */
    public DiveLogHeader[] getRelatedLogs(DiveLogHeader log, int limit) {
        List<DiveLogHeader> related = new ArrayList<DiveLogHeader>();
        String site = siteName(log);
        for (DiveLogHeader h : logs) {
            // Checked before each entry: limit 0 returns nothing, and a negative limit never stops
            // early.
            if (limit >= 0 && related.size() >= limit) break;
            // A log without a site name matches nothing, and the log itself is left out by id.
            if (site != null && site.equals(siteName(h)) && !h.getLogId().equals(log.getLogId())) related.add(h);
        }
        return related.toArray(new DiveLogHeader[related.size()]);
    }

    private static String siteName(DiveLogHeader log) {
        DiveSite site = log == null || log.getDetails() == null ? null : log.getDetails().getSite();
        return site == null ? null : site.getName();
    }

    /** Re-reads the store from disk; unreadable files are left out. */
    public void sync(Context context) {
        logs.clear();
        File[] files = dir(context).listFiles();
        // listFiles gives null when the directory cannot be listed; that reads as an empty store.
        for (File f : files == null ? new File[0] : files) {
            try {
                XmlStringReader r = new XmlStringReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                SerialHolder<String> cls = new SerialHolder<String>();
                if (!r.enterElement("dive_log") || !r.readAttribute("class", cls)) continue;
                // Needs a public constructor taking StorageType; every header read here is made
                // Local.
                DiveLogHeader h = (DiveLogHeader) Class.forName(cls.get())
                        .getConstructor(DiveLogHeader.StorageType.class).newInstance(DiveLogHeader.StorageType.Local);
                // Files whose deserialize returns false are skipped without a log message.
                if (h.deserialize(r)) logs.add(h);
            } catch (Exception e) {
                Log.w(TAG, "Log not read: " + f, e);
            }
        }
        sort();
    }
}
