/*
 * Subclasses send requests with send and implement onPacket, pollNext, start and getDeviceCode,
 * while this base assembles the replies. A reply begins with onNumberOfBytes, which sizes a
 * buffer. The buffer is then filled from the short data or from later notifications until add
 * finds it full. The link's callbacks are posted to the main-thread handler, so reply, fill and
 * failures change on that thread. finish acts once: it detaches from the link, closes it and
 * reports to the listener.
 */
package com.galrelin.common.bluebuddyapp.device.download;

import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceProfile;
import com.galrelin.common.bluebuddyapp.log.LogFingerprintManager;

/**
 * Request/reply download over the DCbuddy link. Replies are gathered on the main thread; each
 * complete one goes to onPacket, and a consumed count above 0 polls the next request.
 */
public abstract class SuuntoProtocolDownloader {
	public interface Listener {
		void onRecord(LogRecord record);
		void onBundle(LogBundle bundle);
		void onProgress(int done, int total);
		/** error null when the download ended normally */
		void onFinished(String error);
	}

	/**
	 * Tested after incrementing, so five failed replies in a row are retried and the sixth fails;
	 * a used reply resets the count.
	 */
	private static final int MAX_FAILURES = 5;

	protected final Handler handler = new Handler(Looper.getMainLooper());
	private final DeviceLink link;
	private Listener listener;
	/**
	 * Null while no reply is awaited, so stray notifications are dropped; fill counts the bytes
	 * copied so far.
	 */
	private byte[] reply;
	private int fill;
	private int failures;
	private boolean finished;

	private final DeviceLink.PacketListener packets = new DeviceLink.PacketListener() {
		@Override
		public void onNumberOfBytes(final int num, final int errorFlag, final byte[] shortData) {
			handler.post(() -> {
				if (finished)
					return;
				if (errorFlag != 0) {
					reply = null;
					onError(errorFlag);
				} else if (num == 0)
					retry();
				else {
					// A zero-length reply was already retried above. Here the buffer is sized, and
					// without short data the bytes come by notification, which is requested only
					// if the link does not send them by itself.
					reply = new byte[num];
					fill = 0;
					if (shortData != null)
						add(shortData);
					else if (!link.isAutoNotify())
						link.requestBufferNotify();
				}
			});
		}

		@Override
		public void onNotification(int seqNum, final byte[] data) {
			handler.post(() -> add(data));
		}

		@Override
		public void onInterfaceState(boolean isConnected) {
			if (!isConnected)
				handler.post(() -> fail("Link to the dive computer lost"));
		}
	};

	protected SuuntoProtocolDownloader(DeviceLink link) {
		this.link = link;
		link.addListener(packets);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void add(byte[] data) {
		if (finished || reply == null)
			return;
		// Surplus bytes are dropped: with a 32-byte reply and fill at 20, a 20-byte notification
		// copies only 12.
		int n = Math.min(data.length, reply.length - fill);
		System.arraycopy(data, 0, reply, fill, n);
		fill += n;
		if (fill < reply.length)
			return;
		// reply is cleared before onPacket, so notifications that follow are ignored until the
		// next size arrives.
		byte[] pkt = reply;
		reply = null;
		if (onPacket(pkt) > 0) {
			failures = 0;
			// onPacket may have ended the download through fail; otherwise pollNext returning
			// false means there is nothing more to ask, and the download ends with no error.
			if (!finished && !pollNext())
				finish(null);
		} else
			retry();
	}

	/** A reply that was not used asks again (pollNext repeats the request), a few times. */
	private void retry() {
		if (finished)
			return;
		if (++failures > MAX_FAILURES)
			fail("No valid reply from the dive computer");
		else if (!pollNext())
			finish(null);
	}

	private void finish(String error) {
		// Once finished is set, later callbacks or a second error cannot report again.
		if (finished)
			return;
		finished = true;
		link.removeListener(packets);
		link.closeLink();
		if (listener != null)
			listener.onFinished(error);
	}

	protected void send(byte... data) {
		if (!finished)
			link.sendRequest(data);
	}

	/** Error 5: the adapter's link to the computer is off; anything else ends the download. */
	protected void onError(int code) {
		if (code == 5) {
			link.activateLink();
			retry();
		} else
			fail("Dive computer error " + code);
	}

	protected void fail(String message) {
		finish(message);
	}

	protected void publish(LogRecord record) {
		if (listener != null)
			listener.onRecord(record);
	}

	protected void publish(LogBundle bundle) {
		if (listener != null)
			listener.onBundle(bundle);
	}

	protected void reportProgress(int done, int total) {
		if (listener != null)
			listener.onProgress(done, total);
	}

	protected void applyProfile(DeviceProfile profile) {
		link.applyProfile(profile);
		link.activateLink();
	}

	/**
	 * Returns how much of the packet was used; 0 or less counts as a failed reply and leads to
	 * retry.
	 */
	protected abstract int onPacket(byte[] pkt);

	/**
	 * Sends the next request, or the same one again after a failure; false ends the download
	 * without error.
	 */
	protected abstract boolean pollNext();

	public abstract void start(LogFingerprintManager fingerprints);

	public abstract String getDeviceCode();
}
