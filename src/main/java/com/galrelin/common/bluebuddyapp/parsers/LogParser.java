/*
 * Subclasses read the bytes, model code and device from mSource, the LogSource given at
 * construction, and build a DiveLogHeader. finishHeader is a shared last step that sets the
 * user-data category before recomputing statistics.
 */
package com.galrelin.common.bluebuddyapp.parsers;

import android.content.Context;

import com.galrelin.common.bluebuddyapp.transfer.logs.LogSource;
import com.galrelin.common.divelog.log.DiveLogHeader;

/** Turns the bytes of one downloaded log into a log header. */
public abstract class LogParser {
    protected LogSource mSource;

    public LogParser(LogSource source) {
        mSource = source;
    }

    public abstract DiveLogHeader parse(Context context);

    /** Marks the parsed log imported (category 4, as BlueBuddyLogHeader) and updates its statistics. */
    protected DiveLogHeader finishHeader(DiveLogHeader header, Context context) {
        header.getUserData().setCategory(4);
        header.updateStatistics();
        return header;
    }
}
