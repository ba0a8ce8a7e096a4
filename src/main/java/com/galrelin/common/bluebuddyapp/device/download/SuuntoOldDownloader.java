/*
 * Downloads dive logs over a simpler checksummed protocol. onPacket first fills a 113-byte device
 * header, then takes each reply as one whole log built from length-prefixed chunks. pollNext asks
 * for the first log once and for following logs after that. Each log is published as a record and,
 * unless its fingerprint matches the stored one, also as a bundle of kind 2. Every request goes
 * out 200 ms after send is called, through sendHandler.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceProfile;
import com.galrelin.common.bluebuddyapp.parsers.TankedLogParser;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintManager;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintRecord;
import com.galrelin.common.util.DiveDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SuuntoOldDownloader extends SuuntoProtocolDownloader {
	private enum State {
	    DeviceHeader,
	    FirstLog,
	    NextLog
	}
	
	/**
	 * Built with the no-argument Handler constructor, so posted sends run on the Looper of the
	 * thread that created this object.
	 */
	private Handler sendHandler = new Handler();
	
	private State state;
	private boolean done;
	
	private LogFingerprintManager fingerprints;
	private LogFingerprintRecord existing;
	private DeviceProfile profile;
	
	private byte[] headerBuf;
	private int headerFill;
	
	private String deviceCode;
	private byte modelCode;
	private int newestSequence;
	
	private byte[] logBuf;
	private int sequence;
	
	private byte[] dateBytes;
	private DiveDateTime dateTime;
	
	protected SuuntoOldDownloader(final DeviceLink link) {
		super(link);
	}
	
	/**
	 * Takes the device code from bytes 38 to 41 as eight hex digits and the model code from byte
	 * 36, then looks up the stored fingerprint for this device.
	 */
	private void readHeader() {
		deviceCode = String.format("%02X%02X%02X%02X", headerBuf[38], headerBuf[39],
				headerBuf[40], headerBuf[41]);
		modelCode = headerBuf[36];
		if (fingerprints != null)
			existing = fingerprints.findByDevice(2, modelCode, deviceCode);
		// Read big-endian, unlike the newer protocol. It seeds sequence, which numbers logs and
		// drops by one per log.
		newestSequence = TankedLogParser.readUnsignedShortBE(headerBuf, 34);
		
		sequence = newestSequence;
	}
	
	/**
	 * Reads the five date bytes that start 14 bytes before the log's end: minute, hour, day, month
	 * and a two-digit year. Returns true only when a new log was published, and false for a log
	 * under 14 bytes or one matching the stored fingerprint.
	 */
	private boolean checkLog() {
		int loc = logBuf.length - 14;
		if (loc >= 0) {
			dateBytes = new byte[5];
			System.arraycopy(logBuf, loc, dateBytes, 0, 5);
			dateTime = new DiveDateTime();
			int yy = TankedLogParser.readUnsignedByte(dateBytes, 4);
			// Two-digit years above 90 go to the 1900s and the rest to the 2000s, so 95 gives 1995
			// and 12 gives 2012.
			if (yy > 90)
				dateTime.setField(Calendar.YEAR, 1900 + yy);
			else
				dateTime.setField(Calendar.YEAR, 2000 + yy);
			dateTime.setField(Calendar.MONTH, TankedLogParser.readUnsignedByte(dateBytes, 3) - 1);
			dateTime.setField(Calendar.DAY_OF_MONTH, TankedLogParser.readUnsignedByte(dateBytes, 2));
			dateTime.setField(Calendar.HOUR_OF_DAY, TankedLogParser.readUnsignedByte(dateBytes, 1));
			dateTime.setField(Calendar.MINUTE, TankedLogParser.readUnsignedByte(dateBytes, 0));
			dateTime.setField(Calendar.SECOND, 0);
			
			LogRecord rec = new LogRecord();
			rec.logStart = 0;
			rec.totalLength = logBuf.length;
			rec.sequence = sequence;
			rec.fingerprint = dateBytes;
			rec.dateTime = dateTime;
			publish(rec);
			// Only new logs get a bundle and use up a sequence number.
			if (existing != null && Arrays.equals(dateBytes, existing.fingerprint))
				done = true;
			else {
				LogBundle bdl = new LogBundle();
				bdl.data = logBuf;
				bdl.record = rec;
				bdl.modelCode = modelCode;
				bdl.kind = 2;
				publish(bdl);
				--sequence;
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected int onPacket(byte[] pkt) {
		Log.d("DcBuddySuunOldDownload", "  Handling packet in state " + state.toString());
		switch (state) {
		case DeviceHeader:
			if (verify(pkt, 0, pkt.length)) {
				int len = Math.min(pkt.length - 5, headerBuf.length - headerFill);
				System.arraycopy(pkt, 4, headerBuf, headerFill, len);
				headerFill += len;
				if (headerFill >= 113) {
					readHeader();
					state = State.FirstLog;
				}
				return len;
			}
			break;
			
		case FirstLog:
		case NextLog:
			// A valid 3-byte reply means no logs remain.
			if (pkt.length == 3 && verify(pkt, 0, 3)) {
				done = true;
				return 3;
			} else {
				List<byte[]> chunks = new ArrayList<byte[]>();
				int chunkOffset = 0;
				int pktOffset = 0;
				// Each chunk is a leading byte, a length byte from 0 to 32, the data and a
				// checksum byte. Any short, oversized or failing chunk rejects the whole packet.
				// Chunks of 32 and 10 bytes take 35 and 13 packet bytes and give a 42-byte log.
				do {
					if (pkt.length <= pktOffset + 1)
						return 0;
					int chunkLen = pkt[pktOffset + 1];
					if (chunkLen > 32 || chunkLen < 0 || pkt.length < pktOffset + chunkLen + 3)
						return 0;
					if (!verify(pkt, pktOffset, chunkLen + 3))
						return 0;
					byte[] chunk = new byte[chunkLen];
					System.arraycopy(pkt, pktOffset + 2, chunk, 0, chunkLen);
					chunks.add(chunk);
					chunkOffset += chunkLen;
					pktOffset += chunkLen + 3;
				} while (pktOffset < pkt.length);
				logBuf = new byte[chunkOffset];
				chunkOffset = 0;
				for (int i = 0; i < chunks.size(); ++i) {
					System.arraycopy(chunks.get(i), 0, logBuf, chunkOffset, chunks.get(i).length);
					chunkOffset += chunks.get(i).length;
				}
				// A rejected or already stored log ends the download.
				if (checkLog()) {
					state = State.NextLog;
					return logBuf.length;
				} else
					done = true;
			}
			break;
		}
		return 0;
	}
	
	@Override
	protected void onError(final int errorCode) {
		// For error code 4, a header read fails outright. During log reads, the first-log request
		// gives way to next-log requests and polling resumes.
		if (errorCode == 4) {
			if (state == State.DeviceHeader)
				fail("Device header too long.");
			else {
				if (state == State.FirstLog)
					state = State.NextLog;
				pollNext();
			}
		} else
			super.onError(errorCode);
	}
	
	@Override
	public void start(final LogFingerprintManager fingerprints) {
		this.fingerprints = fingerprints;
		state = State.DeviceHeader;
		headerBuf = new byte[113];
		headerFill = 0;
		done = false;
		if (profile == null)
			profile = DeviceProfile.forKind(DeviceProfile.ProfileKind.SuuntoZoop);
		applyProfile(profile);
		// send replaces the last argument byte with the checksum.
		send((byte)5, (byte)0, (byte)0, (byte)32, (byte)0);
	}
	
	@Override
	protected boolean pollNext() {
		switch (state) {
		case DeviceHeader:
			// Resends the header command with byte 2 set to the low byte of headerFill.
			send((byte)5, (byte)0, (byte)(headerFill & 255), (byte)32, (byte)0);
			return true;
			
		case FirstLog:
			if (done)
				return false;
			send((byte)8, (byte)0xA5, (byte)0);
			return true;
			
		case NextLog:
			if (done)
				return false;
			else
				send((byte)9, (byte)0xA5, (byte)0);
			return true;
			
		default:
			return false;
		}
	}
	
	/**
	 * True when the XOR of the pktLen - 1 bytes starting at offset equals the byte that follows
	 * them.
	 */
	protected boolean verify(byte[] pkt, int offset, int pktLen) {
		Log.d("DcBuddySuunOldDownload", "  Verifying checksum");
		byte csum = 0;
		for (int i = 0; i < pktLen - 1; ++i) {
			csum ^= pkt[i + offset];
		}
		if (csum != pkt[offset + pktLen - 1]) {
			Log.w("DcBuddySuunOldDownload", "Suunto Protocol: Checksum does not match");
			Log.w("DcBuddySuunOldDownload", String.format("  Computed: %02x", csum));
			Log.w("DcBuddySuunOldDownload", String.format("  Actual:   %02x",
					pkt[offset + pktLen - 1]));
		} else {
			Log.d("DcBuddySuunOldDownload", "  Checksum passed");
			return true;
		}
		return false;
	}
	
	@Override
	public String getDeviceCode() {
		return deviceCode;
	}
	
	public void setProfile(DeviceProfile profile) {
		this.profile = profile;
	}

    @Override
    protected void send(final byte... src) {
        Log.d("DcBuddySuunOldDownload", "Calculating Checksum for message");
        Log.d("DcBuddySuunOldDownload", String.format("  Message Type: %02X", src[0]));
        
        // Append the checksum
        int tot = src.length;
        src[tot-1] = 0;
        for (int index = 0; index < tot-1; index++)
            src[tot-1] ^= src[index];
        
        Log.d("DcBuddySuunOldDownload", String.format("  Message Checksum: %02X", src[tot-1]));
        
        // src is captured, so the array with its checksum is what gets sent 200 ms later on
        // sendHandler's thread.
        sendHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SuuntoOldDownloader.super.send(src);
			}
		}, 200 /* ms */);
    }
}
