/*
 * Downloads dive logs through a checksummed request and reply exchange, stepped by the states in
 * onPacket: the model code, then a 410-byte device header, then each log's header and data. Each
 * reply is copied into the current buffer, and the next read address goes into bytes 3 and 4 of
 * pollPacket, which pollNext sends. Logs are read newest first by following each header's link.
 * Reading stops at the oldest log, after logCount logs, or at a log whose fingerprint matches the
 * stored one. A log that crosses the model's ring limit resumes at address 410 and is read in two
 * parts.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import android.util.Log;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceProfile;
import com.galrelin.common.bluebuddyapp.parsers.ProfileLogParser;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintManager;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintRecord;
import com.galrelin.common.util.DiveDateTime;

import java.util.Arrays;
import java.util.Calendar;

public class SuuntoModDownloader extends SuuntoProtocolDownloader {
	private enum State {
	    DeviceType,
	    DeviceHeader,
	    LogHeader,
	    LogData
	}
	
	/**
	 * Reused for every request: bytes 3 and 4 hold the big-endian read address, and send rewrites
	 * the last byte as the checksum.
	 */
	private byte[] pollPacket = { 0x05, 0x00, 0x03, 0x00, 0x00, 0x78, 0x00 };
	
	private State state;
	private byte modelCode;
	private boolean done;
	
	private LogFingerprintManager fingerprints;
	private LogFingerprintRecord existing;
	private DeviceProfile profile;
	
	private byte[] headerBuf;
	private int headerOffset;
	
	private String deviceCode;
	private int newestLogStart;
	private int oldestLogStart;
	private int logCount;
	private int newestSequence;
	
	private byte[] logBuf;
	private int logOffset;
	private int logStart;
	private int nextLogStart;
	private int totalLength;
	private int logsRemaining;
	private int sequence;
	// 0: linear read, 1: log wraps past the end of the ring buffer, 2: reading the wrapped part
	private int mode = 0;
	
	private byte[] dataBuf;
	private int dataOffset;
	/**
	 * Destination index where the wrapped part begins. On entering LogData it is shifted by the
	 * header length.
	 */
	private int switchOffset;
	
	private LogRecord record;
	
	protected SuuntoModDownloader(final DeviceLink link) {
		super(link);
	}
	
	/**
	 * Copies the payload, from byte 6 up to the trailing checksum, clipped to the room left in
	 * dst. While a wrap is pending, the copy is also cut at the ring limit.
	 */
	private int copy(byte[] src, byte[] dst, int dstOffset) {
		int len = Math.min(src.length - 7, dst.length - dstOffset);
		if (mode == 1) {
			int lim = limitTo(dstOffset + len);
			if (lim < dstOffset + len) {
				len = lim - dstOffset;
				mode = 2;
				switchOffset = dstOffset + len;
			}
		}
		System.arraycopy(src, 6, dst, dstOffset, len);
		return len;
	}
	
	/**
	 * Shortens max by however far the ring address (logStart, plus logOffset during data reads,
	 * plus max) reaches past the model's limit.
	 */
	private int limitTo(int max) {
		int loc = logStart;
		if (state == State.LogData)
			loc += logOffset;
		loc += max;
		int limit = 32766;
		switch (modelCode) {
		case 25:
		case 26:
		case 27:
		case 28:
		case 30:
			limit = 60400;
			break;
		}
		// With logStart 32700, a 79-byte header and limit 32766, loc is 32779, so 79 - 13 = 66
		// bytes fit before the wrap.
		return loc >= limit ? max - (loc - limit) : max;
	}
	
	private int headerSize() {
		switch (modelCode) {
		case 20:
		case 21:
		case 15:
		case 14:
		case 19:
			return 0x004E;
		case 25:
			return 0x0079;
		case 26:
			return 0x0085;
		case 27:
			return 0x00CB;
		case 28:
			return 0x0117;
		case 30:
			return 0x0081;
		}
		return 0x004F;
	}
	
	/**
	 * Runs once the 410-byte header is complete. The device code is bytes 36 to 39 as eight hex
	 * digits, and the little-endian values read here seed the log walk.
	 */
	private void readHeader() {
		deviceCode = String.format("%02X%02X%02X%02X", headerBuf[36], headerBuf[37], headerBuf[38], headerBuf[39]);
		if (fingerprints != null)
			existing = fingerprints.findByDevice(1, modelCode, deviceCode);
		newestLogStart = ProfileLogParser.readUnsignedShortLE(headerBuf, 400);
		oldestLogStart = ProfileLogParser.readUnsignedShortLE(headerBuf, 406);
		logCount = ProfileLogParser.readUnsignedShortLE(headerBuf, 402);
		newestSequence = ProfileLogParser.readUnsignedShortLE(headerBuf, 152);
	}
	
	private LogRecord buildRecord() {
		// Bytes 0-1 link to the next, older log, and bytes 2-3 give this log's end address.
		nextLogStart = ProfileLogParser.readUnsignedShortLE(logBuf, 0);
		int endOffset = ProfileLogParser.readUnsignedShortLE(logBuf, 2);
		if (logStart < endOffset)
			totalLength = Math.max(0, endOffset - logStart);
		else {
			int max = 32766;
			switch (modelCode) {
			case 25:
			case 26:
			case 27:
			case 28:
			case 30:
				max = 60400;
				break;
			}
			// A wrapped log runs to the limit and then resumes at 410. A limit of 32766, start of
			// 32000 and end of 900 give 766 + 490 = 1256 bytes.
			totalLength = max - logStart + endOffset - 410;
			// A header that already wrapped stays in mode 2.
			if (mode == 0)
				mode = 1;
		}
		byte[] fingerprint = new byte[7];
		DiveDateTime date = new DiveDateTime();
		switch (modelCode) {
		case 26:
			// For model 26 with byte 5 not equal to 99, the last six header bytes are dropped and
			// logOffset moves back six, so those bytes are read again at the start of the data.
			if (logBuf[5] != 99) {
				logBuf = Arrays.copyOf(logBuf, logBuf.length - 6);
				logOffset -= 6;
			}
		// Model 26 falls through to this layout. Month is lowered by one because Calendar months
		// start at zero.
		case 25:
		case 27:
		case 30:
			System.arraycopy(logBuf, 23, fingerprint, 0, 7);
			
			date.setField(Calendar.YEAR, ProfileLogParser.readUnsignedShortLE(fingerprint, 0));
			date.setField(Calendar.MONTH, ProfileLogParser.readUnsignedByte(fingerprint, 2) - 1);
			date.setField(Calendar.DAY_OF_MONTH, ProfileLogParser.readUnsignedByte(fingerprint, 3));
			date.setField(Calendar.HOUR_OF_DAY, ProfileLogParser.readUnsignedByte(fingerprint, 4));
			date.setField(Calendar.MINUTE, ProfileLogParser.readUnsignedByte(fingerprint, 5));
			date.setField(Calendar.SECOND, ProfileLogParser.readUnsignedByte(fingerprint, 6));
			break;
			
		case 28:
			System.arraycopy(logBuf, 27, fingerprint, 0, 7);
			
			date.setField(Calendar.YEAR, ProfileLogParser.readUnsignedShortLE(fingerprint, 0));
			date.setField(Calendar.MONTH, ProfileLogParser.readUnsignedByte(fingerprint, 2) - 1);
			date.setField(Calendar.DAY_OF_MONTH, ProfileLogParser.readUnsignedByte(fingerprint, 3));
			date.setField(Calendar.HOUR_OF_DAY, ProfileLogParser.readUnsignedByte(fingerprint, 4));
			date.setField(Calendar.MINUTE, ProfileLogParser.readUnsignedByte(fingerprint, 5));
			date.setField(Calendar.SECOND, ProfileLogParser.readUnsignedByte(fingerprint, 6));
			break;
			
		// Other models keep the seven bytes at offset 21, in the order hour, minute, second, year,
		// month, day.
		default:
			System.arraycopy(logBuf, 21, fingerprint, 0, 7);
	
			date.setField(Calendar.YEAR, ProfileLogParser.readUnsignedShortLE(fingerprint, 3));
			date.setField(Calendar.MONTH, ProfileLogParser.readUnsignedByte(fingerprint, 5) - 1);
			date.setField(Calendar.DAY_OF_MONTH, ProfileLogParser.readUnsignedByte(fingerprint, 6));
			date.setField(Calendar.HOUR_OF_DAY, ProfileLogParser.readUnsignedByte(fingerprint, 0));
			date.setField(Calendar.MINUTE, ProfileLogParser.readUnsignedByte(fingerprint, 1));
			date.setField(Calendar.SECOND, ProfileLogParser.readUnsignedByte(fingerprint, 2));
		}
		
		// When any of the bytes 16, 15 or 11 positions before logOffset differs from its expected
		// value, the last three header bytes are likewise handed back to the data read.
		if (logBuf[logOffset - 16] != 3 || logBuf[logOffset - 15] != 7
				|| logBuf[logOffset - 11] != 104) {
			logBuf = Arrays.copyOf(logBuf, logBuf.length - 3);
			logOffset -= 3;
		}
		
		LogRecord rec = new LogRecord();
		rec.logStart = logStart;
		rec.totalLength = totalLength;
		rec.sequence = sequence;
		rec.fingerprint = fingerprint;
		rec.dateTime = date;
		// Published before onPacket compares fingerprints, so the matching log that ends the walk
		// is reported too.
		publish(rec);
		return rec;
	}
	
	/**
	 * Publishes the header bytes followed by the data bytes as one array of kind 1.
	 */
	private void emitBundle() {
		LogBundle bdl = new LogBundle();
		bdl.data = new byte[logBuf.length + dataBuf.length];
		System.arraycopy(logBuf, 0, bdl.data, 0, logBuf.length);
		System.arraycopy(dataBuf, 0, bdl.data, logBuf.length, dataBuf.length);
		bdl.record = record;
		bdl.modelCode = modelCode;
		bdl.kind = 1;
		publish(bdl);
	}
	
	/**
	 * A reply is used only when the XOR of all bytes but the last equals the last byte and its
	 * length suits the current state. Otherwise 0 is returned and both state and pollPacket stay
	 * unchanged.
	 */
	@Override
	protected int onPacket(byte[] pkt) {
		Log.d("DcBudSuunModDownloader", "onFullDcPacketRead");
		byte csum = 0;
		Log.d("DcBudSuunModDownloader", "  Verifying checksum");
		for (int i = 0; i < pkt.length - 1; ++i) {
			csum ^= pkt[i];
		}
		if (csum != pkt[pkt.length - 1]) {
			Log.w("DcBudSuunModDownloader", "Suunto Protocol: Checksum does not match");
			Log.w("DcBudSuunModDownloader", String.format("  Computed: %02x", csum));
			Log.w("DcBudSuunModDownloader", String.format("  Actual:   %02x", pkt[pkt.length - 1]));
		} else {
			Log.d("DcBudSuunModDownloader", "  Checksum passed");
			Log.d("DcBudSuunModDownloader", "  Handling packet in state " + state.toString());
			switch (state) {
			case DeviceType:
				// Byte 3 of the 8-byte type reply is the model code, which later picks header
				// sizes and ring limits.
				if (pkt.length == 8) {
					modelCode = pkt[3];
					headerOffset = 0;
					state = State.DeviceHeader;
					pollPacket[3] = 0;
					pollPacket[4] = 0;
					return pkt.length;
				}
				break;
				
			case DeviceHeader:
				if (pkt.length == 127) {
					int len = Math.min(pkt.length - 7, headerBuf.length - headerOffset);
					System.arraycopy(pkt, 6, headerBuf, headerOffset, len);
					headerOffset += len;
					if (headerOffset < 410) {
						pollPacket[3] = (byte)((headerOffset >> 8) & 255);
						pollPacket[4] = (byte)(headerOffset & 255);
					} else {
						readHeader();
						logOffset = 0;
						logBuf = new byte[headerSize()];
						state = State.LogHeader;
						// The first log is read from newestLogStart. sequence counts down from
						// newestSequence, one step per log.
						logStart = newestLogStart;
						sequence = newestSequence;
						logsRemaining = logCount;
						// A header that runs past the ring end wraps like the data.
						mode = limitTo(logBuf.length) < logBuf.length ? 1 : 0;
						if (logCount > 0) {
							pollPacket[3] = (byte)((newestLogStart >> 8) & 255);
							pollPacket[4] = (byte)(newestLogStart & 255);
						} else
							done = true;
					}
					return len;
				}
				break;
				
			case LogHeader:
				if (pkt.length == 127) {
					int len = copy(pkt, logBuf, logOffset);
					logOffset += len;
					if (logOffset < logBuf.length) {
						int idx;
						// Past the wrap, addresses restart at 410 plus the bytes read since
						// switchOffset.
						if (mode == 2)
							idx = 410 + logOffset - switchOffset;
						else
							idx = logStart + logOffset;
						pollPacket[3] = (byte)((idx >> 8) & 255);
						pollPacket[4] = (byte)(idx & 255);
					} else {
						record = buildRecord();
						// A fingerprint match means this log was downloaded before, so the walk
						// stops here.
						if (existing != null && Arrays.equals(record.fingerprint,
								existing.fingerprint))
							done = true;
						else {
							dataBuf = new byte[totalLength - logBuf.length];
							dataOffset = 0;
							state = State.LogData;
							int idx;
							if (mode == 2) {
								idx = 410 + logOffset - switchOffset;
								// This lets data indexes, which start at 0, reuse the formula 410
								// + offset - switchOffset.
								switchOffset -= logOffset;
							} else
								idx = logStart + logOffset;
							pollPacket[3] = (byte)((idx >> 8) & 255);
							pollPacket[4] = (byte)(idx & 255);
						}
					}
					return len;
				}
				break;
				
			case LogData:
				if (pkt.length == 127) {
					int len = copy(pkt, dataBuf, dataOffset);
					dataOffset += len;
					if (dataOffset < dataBuf.length) {
						int idx;
						if (mode == 2)
							idx = 410 + dataOffset - switchOffset;
						else
							idx = logStart + logOffset + dataOffset;
						pollPacket[3] = (byte)((idx >> 8) & 255);
						pollPacket[4] = (byte)(idx & 255);
						reportProgress(logOffset + dataOffset, totalLength);
					} else {
						emitBundle();
						// Stops when logStart reaches oldestLogStart or the counted logs run out.
						if (logStart == oldestLogStart || logsRemaining <= 1)
							done = true;
						else {
							logOffset = 0;
							logBuf = new byte[headerSize()];
							state = State.LogHeader;
							// Moves to the log linked from this header, and sequence drops by one
							// per log.
							logStart = nextLogStart;
							--logsRemaining;
							--sequence;
							// Each log decides its own wrapping: here for its header, in
							// buildRecord for its data.
							mode = limitTo(logBuf.length) < logBuf.length ? 1 : 0;
							pollPacket[3] = (byte)((logStart >> 8) & 255);
							pollPacket[4] = (byte)(logStart & 255);
						}
					}
					return len;
				}
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Resets to DeviceType, applies the set profile or a default one, and sends the first request,
	 * whose last byte send turns into the checksum.
	 */
	@Override
	public void start(final LogFingerprintManager fingerprints) {
		Log.d("DcBudSuunModDownloader", "start");
		this.fingerprints = fingerprints;
		state = State.DeviceType;
		headerBuf = new byte[410];
		done = false;
		if (profile != null)
			applyProfile(profile);
		else
			applyProfile(DeviceProfile.forKind(DeviceProfile.ProfileKind.SuuntoDiSeries));
		send((byte)0x0F, (byte)0, (byte)0, (byte)0);
	}
	
	/**
	 * Sends pollPacket unless done and returns whether replies are still expected. Header requests
	 * go out through handler after a 2000 ms delay.
	 */
	@Override
	protected boolean pollNext() {
		if (!done) {
			if (state == State.DeviceHeader) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						send(pollPacket);
					}
				}, 2000);
			} else
				send(pollPacket);
		}
		return !done;
	}
	
	@Override
	public String getDeviceCode() {
		return deviceCode;
	}
	
	public void setProfile(DeviceProfile profile) {
		this.profile = profile;
	}

    /**
     * Overwrites the caller's last byte with the XOR of the other bytes. For the start request
     * 0x0F, 0, 0 the checksum is 0x0F.
     */
    @Override
    protected void send(byte... src) {
        // Append the checksum
        int tot = src.length;
        src[tot-1] = 0;
        for (int index = 0; index < tot-1; index++)
            src[tot-1] ^= src[index];
        super.send(src);
    }
}
