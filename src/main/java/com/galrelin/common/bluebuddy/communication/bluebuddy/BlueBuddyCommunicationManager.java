/*
 * Drives one GATT connection to the logger as a fixed handshake. It connects, discovers services,
 * enables TX notifications by writing their descriptor, writes the name command to RX, and takes
 * the first TX notification as the device name, which completes the connection. Every GATT
 * callback is posted to a main-looper Handler, and each step checks that its gatt is still the
 * current one, so a dropped or replaced link cannot advance the state. Any failing step calls
 * disconnect.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.bluebuddy.communication.Communicator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The BlueBuddy logger over BLE: a UART-like service, requests written to RX, replies notified on TX. */
public class BlueBuddyCommunicationManager implements Communicator {

	public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * The descriptor that, written with ENABLE_NOTIFICATION_VALUE, makes the device send TX
	 * notifications.
	 */
	public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final byte CMD_NAME = 'N';

	/**
	 * Set only by init, and only when the phone has a Bluetooth adapter, so getInstance returns
	 * null before init or without Bluetooth.
	 */
	private static BlueBuddyCommunicationManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private BluetoothGatt gatt;
	private State state = State.Disconnected;
	private String deviceName;

	private BlueBuddyCommunicationManager(Context context) {
		this.context = context;
	}

	public static void init(Context ctx) {
		BluetoothManager m = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		if (m != null && m.getAdapter() != null) {
			// Only the application context is kept. A later call made with Bluetooth replaces the
			// instance; a call made without Bluetooth leaves the old one in place.
			instance = new BlueBuddyCommunicationManager(ctx.getApplicationContext());
		}
	}

	public static BlueBuddyCommunicationManager getInstance() {
		return instance;
	}

	@Override
	public void connect(BluetoothDevice device) {
		// Drops any previous link first, so callbacks that still arrive for the old gatt fail the
		// g == gatt checks.
		disconnect();
		setState(State.Connecting);
		gatt = device.connectGatt(context, false, callback);
	}

	@Override
	public void disconnect() {
		BluetoothGatt g = gatt;
		// gatt is cleared before the close, so callbacks already queued for g are ignored.
		// Listeners hear Disconnected only if the state was something else.
		gatt = null;
		deviceName = null;
		if (g != null) {
			g.disconnect();
			g.close();
		}
		setState(State.Disconnected);
	}

	@Override
	public boolean isConnected() {
		return state == State.Connected;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void addListener(Listener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	private void setState(State s) {
		// Listeners hear only real changes. The CopyOnWriteArrayList lets a listener remove itself
		// during the loop.
		if (state != s) {
			state = s;
			for (Listener l : listeners) {
				l.onStateChanged(s);
			}
		}
	}

	private void onConnectionState(BluetoothGatt g, int status, int newState) {
		if (g != gatt) {
			return;
		}
		// A successful connect starts service discovery, and a discovery that cannot start ends
		// the link. Other events, such as a successful STATE_CONNECTING, change nothing.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			if (!g.discoverServices()) {
				disconnect();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
			disconnect();
		}
	}

	private void onServices(BluetoothGatt g) {
		BluetoothGattService s = g.getService(SERVICE);
		// The chain yields null when the service, TX or its descriptor is missing, and any null
		// ends the link.
		BluetoothGattCharacteristic tx = s == null ? null : s.getCharacteristic(TX);
		BluetoothGattDescriptor d = tx == null ? null : tx.getDescriptor(CCC);
		if (d == null || !g.setCharacteristicNotification(tx, true)) {
			disconnect();
			return;
		}
		// Initializing marks that the next TX notification is the reply to the name command. The
		// descriptor write's completion triggers requestName.
		setState(State.Initializing);
		d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if (!g.writeDescriptor(d)) {
			disconnect();
		}
	}

	private void requestName(BluetoothGatt g) {
		BluetoothGattCharacteristic rx = g.getService(SERVICE).getCharacteristic(RX);
		if (rx == null || !rx.setValue(new byte[] { CMD_NAME }) || !g.writeCharacteristic(rx)) {
			disconnect();
		}
	}

	private void onReply(byte[] value) {
		// Only the first reply after Initializing is taken, decoded whole as UTF-8; once
		// Connected, further notifications are ignored.
		if (state == State.Initializing) {
			deviceName = new String(value, StandardCharsets.UTF_8);
			setState(State.Connected);
		}
	}

	/**
	 * GATT callbacks arrive on a platform binder thread, so each one only re-posts its work to
	 * handler.
	 */
	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			handler.post(() -> onConnectionState(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			// The discovery status is not checked here; onServices ends the link itself if the
			// service is missing.
			handler.post(() -> {
				if (g == gatt) {
					onServices(g);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
			handler.post(() -> {
				if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
					requestName(g);
				} else if (g == gatt) {
					disconnect();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic c) {
			// The value is read before posting, so the posted work uses this notification's bytes
			// rather than whatever the characteristic holds when the main looper runs it.
			final byte[] value = c.getValue();
			handler.post(() -> {
				if (g == gatt && TX.equals(c.getUuid())) {
					onReply(value);
				}
			});
		}
	};
}
