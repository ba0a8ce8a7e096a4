/*
 * Holds one log's start address, length, sequence number, fingerprint bytes and start time.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import com.galrelin.common.util.DiveDateTime;

public class LogRecord {
	public int logStart;
	public int totalLength;
	public int sequence;
	
	public byte[] fingerprint;
	public DiveDateTime dateTime;
}
