/*
 * Downloads new dive logs through the shared DeviceLink and stores each one. start checks the
 * link, then run drives the first downloader. Each bundle it publishes is parsed, saved to the log
 * store and recorded with its fingerprint, and newLogs counts them. If that downloader ends with
 * an error before any record or bundle arrived, and the link is still up, run starts over with the
 * fallback downloader. Only the ending of that second run reaches the caller, while progress
 * passes straight through.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import android.content.Context;

import com.galrelin.common.bluebuddy.DeviceInfo;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintManager;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintRecord;
import com.galrelin.common.bluebuddyapp.log.LogRegistry;
import com.galrelin.common.bluebuddyapp.parsers.LogParser;
import com.galrelin.common.bluebuddyapp.parsers.ProfileLogParser;
import com.galrelin.common.bluebuddyapp.parsers.TankedLogParser;
import com.galrelin.common.bluebuddyapp.transfer.logs.LogSource;
import com.galrelin.common.divelog.DiveLogHolder;
import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * Downloads the new logs of the computer behind the DCbuddy into the log store. The modern
 * Suunto protocol is tried first; a computer that never answered it gets the old one.
 */
public class LogDownload {
	public interface Listener {
		void onProgress(int done, int total);
		void onFinished(int newLogs, String error);
	}

	/**
	 * Application context, so callbacks that arrive after the caller's activity is gone still have
	 * a context to use.
	 */
	private final Context context;
	private Listener listener;
	private int newLogs;
	/**
	 * Set by the first record or bundle; while it is false, an error from the first downloader
	 * triggers the fallback.
	 */
	private boolean answered;

	public LogDownload(Context context) {
		this.context = context.getApplicationContext();
	}

	public void start(Listener l) {
		listener = l;
		DeviceLink link = DeviceLink.getInstance();
		if (link == null || !link.isConnected())
			l.onFinished(0, context.getString(R.string.dclink_not_connected));
		else
			run(new SuuntoModDownloader(link));
	}

	private void run(final SuuntoProtocolDownloader d) {
		final LogFingerprintManager fingerprints = LogRegistry.getInstance().getFingerprintAdapter();
		d.setListener(new SuuntoProtocolDownloader.Listener() {
			@Override
			public void onRecord(LogRecord record) {
				answered = true;
			}

			@Override
			public void onBundle(LogBundle b) {
				save(d, fingerprints, b);
			}

			@Override
			public void onProgress(int done, int total) {
				listener.onProgress(done, total);
			}

			@Override
			public void onFinished(String error) {
				DeviceLink link = DeviceLink.getInstance();
				// The fallback happens at most once: the second downloader is not a
				// SuuntoModDownloader, so its ending always goes to the listener.
				if (error != null && !answered && d instanceof SuuntoModDownloader && link.isConnected())
					run(new SuuntoOldDownloader(link));
				else
					listener.onFinished(newLogs, error);
			}
		});
		d.start(fingerprints);
	}

	private void save(SuuntoProtocolDownloader d, LogFingerprintManager fingerprints, LogBundle b) {
		answered = true;
		LogSource src = new LogSource();
		src.data = b.data;
		src.model = b.modelCode;
		src.device = new DeviceInfo();
		// The device code is parsed as hex and narrowed to int, e.g. "1A2B" gives 6699; text that
		// is not hex throws NumberFormatException out of onBundle.
		src.device.serialNumber = (int) Long.parseLong(d.getDeviceCode(), 16);
		// Any kind other than 1 goes to TankedLogParser.
		LogParser parser = b.kind == 1 ? new ProfileLogParser(src) : new TankedLogParser(src);
		DiveLogHeader header = parser.parse(context);
		DiveLogHolder.sortField.saveLog(context, header);
		LogFingerprintRecord rec = new LogFingerprintRecord();
		rec.logId = header.getLogId();
		rec.fingerprint = b.record.fingerprint;
		rec.devMake = b.kind;
		rec.devModel = b.modelCode;
		rec.devSerial = d.getDeviceCode();
		rec.logTime = b.record.dateTime.getTimeInMillis();
		fingerprints.save(rec);
		newLogs++;
	}
}
