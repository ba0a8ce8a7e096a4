/*
 * Reads the bonded devices from the default Bluetooth adapter into a new list on each call.
 */
package com.galrelin.common.bluebuddyapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceRepository {

	/** @return the devices paired with this phone */
	public static List<BluetoothDevice> get() {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		List<BluetoothDevice> devices = new ArrayList<>();
		// No adapter or no bonded set gives an empty list, never null.
		if (a != null && a.getBondedDevices() != null) {
			devices.addAll(a.getBondedDevices());
		}
		return devices;
	}
}
