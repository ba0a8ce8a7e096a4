/*
 * Mutable record of one log's header fields: completion flag, duration, log number, sample count
 * and start time.
 */
package com.galrelin.common.bluebuddy.data;

import com.galrelin.common.util.DiveDateTime;

/** Header of one log as the BlueBuddy logger reports it. */
public class BlueBuddyHeaderInfo {
    public boolean completed;
    public int diveTime;
    public int logNumber;
    public int numSamples;
    public DiveDateTime startTime;
}
