/*
 * Plain holder, filled in LogDownload.save and passed to the LogParser that reads it.
 */
package com.galrelin.common.bluebuddyapp.transfer.logs;

import com.galrelin.common.bluebuddy.DeviceInfo;

/** The raw bytes of one downloaded log, with the computer's model code and device. */
public class LogSource {
    public byte[] data;
    public int model;
    public DeviceInfo device;
}
