/*
 * Lists the devices passed to setDevices, with a Done entry that reports to the Listener.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.fragments.BaseFragment;

import java.util.List;

/** Lists the paired devices; Done closes it. */
public class ResultFragment extends BaseFragment {

	public interface Listener {
		void onDone();
	}

	private Listener listener;
	private List<BluetoothDevice> devices;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setDevices(List<BluetoothDevice> devices) {
		this.devices = devices;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen s = newScreen();
		// setDevices must be called before onCreate and setListener before a click; a null list
		// throws here. An empty list shows a placeholder entry.
		for (BluetoothDevice d : devices) {
			addEntry(s, d.getName(), d.getAddress());
		}
		if (devices.isEmpty()) {
			addEntry(s, getText(R.string.device_none), null);
		}
		addEntry(s, getText(R.string.result_done), null).setOnPreferenceClickListener(p -> {
			listener.onDone();
			return true;
		});
	}
}
