/*
 * Bonds with the device whose address is stored in the default preferences and shows the progress.
 * onCreate resolves the device, registers a bond-state receiver, starts bonding when no bond
 * exists, and shows the starting state. The receiver then updates the same two entries as the bond
 * changes, and Continue is enabled only once the device is bonded. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.fragments.BaseFragment;

/** Pairs the device picked in the scan; Continue opens the result once it is paired. */
public class PairingFragment extends BaseFragment {

	private BluetoothDevice device;
	private Preference status;
	private Preference next;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String address = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("device_address", null);
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		// No adapter or no stored address leaves device null, which is shown as no device.
		device = a == null || address == null ? null : a.getRemoteDevice(address);
		PreferenceScreen s = newScreen();
		status = addEntry(s, getText(R.string.pairing_title), null);
		next = addEntry(s, getText(R.string.pairing_continue), null);
		next.setKey("pairing_continue");
		next.setFragment(ResultFragment.class.getName());
		// The receiver is registered before createBond, so a fast bond change is not missed.
		getActivity().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		int state = device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
		// If createBond returns false, the state stays BOND_NONE and is shown as failed.
		if (state == BluetoothDevice.BOND_NONE && device != null && device.createBond()) {
			state = BluetoothDevice.BOND_BONDING;
		}
		show(state);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void show(int state) {
		// Checks run in order: no device, bonded, bonding, else failed.
		status.setSummary(device == null ? R.string.pairing_no_device : state == BluetoothDevice.BOND_BONDED ? R.string.pairing_done
				: state == BluetoothDevice.BOND_BONDING ? R.string.pairing_running : R.string.pairing_failed);
		next.setEnabled(state == BluetoothDevice.BOND_BONDED);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Broadcasts for other devices are ignored. A missing state extra counts as BOND_NONE,
			// shown as failed.
			if (device != null && d != null && device.getAddress().equals(d.getAddress())) {
				show(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
			}
		}
	};
}
