/*
 * Runs a filtered BLE scan while the fragment is resumed, lists each device found once, and
 * reports the tapped one to a Listener. init, setBusy, setRssiEnabled and setListener configure it
 * before onResume. When busy or without a scanner, no scan starts and the empty text says why.
 * results and adapter hold the same devices at the same indices, so a list position picks its
 * ScanResult.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrelin.common.bluebuddyapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ScanFragment extends ListFragment {

	public interface Listener {
		void onDeviceSelected(BluetoothDevice device);
	}

	private List<ScanFilter> filter;
	private ScanSettings options;
	private boolean busy;
	private boolean rssiEnabled;
	private Listener listener;
	private final List<ScanResult> results = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private BluetoothLeScanner scanner;

	public void init(List<ScanFilter> filter, ScanSettings options) {
		this.filter = filter;
		this.options = options;
	}

	/** Busy: a device is connected, so no scan runs. */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setRssiEnabled(boolean rssiEnabled) {
		this.rssiEnabled = rssiEnabled;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		BluetoothAdapter a = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A busy fragment never asks for a scanner, so the busy text takes precedence over the
		// no-Bluetooth text.
		scanner = busy || a == null ? null : a.getBluetoothLeScanner();
		setEmptyText(getString(busy ? R.string.scan_busy : scanner == null ? R.string.scan_no_bluetooth : R.string.scan_scanning));
		if (scanner != null) {
			scanner.startScan(filter, options, callback);
		}
	}

	@Override
	public void onPause() {
		// The scan stops with the same callback it started with. results are kept, so rows survive
		// a pause and resume.
		if (scanner != null) {
			scanner.stopScan(callback);
			scanner = null;
		}
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener != null) {
			listener.onDeviceSelected(results.get(position).getDevice());
		}
	}

	private String label(ScanResult r) {
		// Uses the advertised name, or the device address when there is none. With RSSI enabled,
		// the label goes through the scan_rssi format.
		String name = r.getScanRecord() != null ? r.getScanRecord().getDeviceName() : null;
		if (name == null) {
			name = r.getDevice().getAddress();
		}
		return rssiEnabled ? getString(R.string.scan_rssi, name, r.getRssi()) : name;
	}

	private final ScanCallback callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			int i = 0;
			// A linear search by device finds repeats. A repeat replaces its row in place, so a
			// changed name or RSSI shows without moving it. Example: with A and B listed, a new
			// result for B replaces index 1 in both lists.
			while (i < results.size() && !Objects.equals(results.get(i).getDevice(), result.getDevice())) {
				i++;
			}
			if (i == results.size()) {
				results.add(result);
				adapter.add(label(result));
			} else {
				results.set(i, result);
				adapter.remove(adapter.getItem(i));
				adapter.insert(label(result), i);
			}
		}
	};
}
