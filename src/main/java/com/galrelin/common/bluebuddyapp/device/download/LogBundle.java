/*
 * Carries one downloaded log from a downloader's publish call to LogDownload.save, which reads
 * every field.
 */
package com.galrelin.common.bluebuddyapp.device.download;

/** The bytes of one downloaded log with its record; kind 1 modern, 2 old Suunto protocol. */
public class LogBundle {
	public byte[] data;
	public LogRecord record;
	public int modelCode;
	public int kind;
}
