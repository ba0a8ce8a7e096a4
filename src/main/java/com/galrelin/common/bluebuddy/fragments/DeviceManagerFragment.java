/*
 * Switches one fragment between two screens: the list of paired devices from DeviceRepository, and
 * the details of one device. shown records which screen is visible, so Back from the details
 * returns to the list. Choosing a device writes its address and name to the default preferences,
 * which the list reads to mark the current device.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.DeviceRepository;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.fragments.BaseFragment;

/** The known devices; one opened shows its details and can become the app's device. */
public class DeviceManagerFragment extends BaseFragment {

	private BluetoothDevice shown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showList();
	}

	private void showList() {
		shown = null;
		PreferenceScreen s = newScreen();
		// With no stored address nothing matches, so no entry is marked current.
		String current = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("device_address", null);
		for (final BluetoothDevice d : DeviceRepository.get()) {
			addEntry(s, d.getName(), d.getAddress().equals(current) ? getString(R.string.device_current, d.getAddress())
					: d.getAddress()).setOnPreferenceClickListener(p -> showDevice(d));
		}
		// No paired devices leaves the screen empty, so a placeholder entry is shown instead.
		if (s.getPreferenceCount() == 0) {
			addEntry(s, getText(R.string.device_none), null);
		}
	}

	private boolean showDevice(final BluetoothDevice d) {
		shown = d;
		PreferenceScreen s = newScreen();
		addEntry(s, d.getName(), d.getAddress());
		addEntry(s, getText(R.string.device_use), null).setOnPreferenceClickListener(p -> {
			// device_type receives the device's name and device_name is reset to empty. Rebuilding
			// the list afterwards marks the new device as current.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putString("device_address", d.getAddress()).putString("device_type", d.getName())
					.putString("device_name", "").apply();
			showList();
			return true;
		});
		return true;
	}

	@Override
	public boolean handleBackPressed() {
		// Returning false leaves the back press to the caller; on the details screen it is
		// consumed.
		if (shown == null) {
			return false;
		}
		showList();
		return true;
	}
}
