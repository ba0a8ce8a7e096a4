/*
 * A screen with a start button, a progress bar and a text area for a memory dump over the shared
 * DeviceLink. The start button doubles as cancel: while task is set it cancels the running
 * MemoryDumpTask. Otherwise startDump builds a config from the stored settings and runs a new
 * task. With the result, the task's listener clears task, restores the button text and prints
 * either a hex dump or the failure message.
 */
package com.galrelin.common.bluebuddyapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask;
import com.galrelin.common.bluebuddyapp.R;

/** Dumps the dive computer's memory through the DCbuddy with the settings of DcDiagnosticPrefsFragment. */
public class DcDiagnosticFragment extends Fragment {
	/**
	 * Read in onCreateView and given to the settings button; a listener set after the view is made
	 * is not attached.
	 */
	private View.OnClickListener settingsListener;
	/**
	 * Set while a dump runs and cleared in onResult; both the button and onDestroy cancel it.
	 */
	private MemoryDumpTask task;
	private Button start;
	private ProgressBar progress;
	private TextView output;

	/** Called when the settings button is pressed. */
	public void setOnClickListener(View.OnClickListener listener) {
		settingsListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dc_diagnostic, container, false);
		v.findViewById(R.id.dcdiag_settings).setOnClickListener(settingsListener);
		start = (Button) v.findViewById(R.id.dcdiag_start);
		progress = (ProgressBar) v.findViewById(R.id.dcdiag_progress);
		output = (TextView) v.findViewById(R.id.dcdiag_output);
		start.setOnClickListener(b -> {
			if (task != null)
				task.cancel(true);
			else
				startDump();
		});
		return v;
	}

	@Override
	public void onDestroy() {
		if (task != null)
			task.cancel(true);
		super.onDestroy();
	}

	private void startDump() {
		DeviceLink link = DeviceLink.getInstance();
		if (link == null || !link.isConnected()) {
			output.setText(R.string.dclink_not_connected);
			return;
		}
		task = new MemoryDumpTask();
		// The config comes from task.createConfig, so the task has to be made first.
		final MemoryDumpTask.Config c = DcDiagnosticPrefsFragment.readConfig(getActivity(), task);
		c.listener = new MemoryDumpTask.Listener() {
			@Override
			public void onProgress(MemoryDumpTask.Progress p) {
				// fraction is turned into a percent and truncated, e.g. 0.375 gives 37.
				progress.setProgress((int) (p.fraction * 100));
				output.setText(getString(R.string.dcdiag_progress, p.address));
			}

			@Override
			public void onResult(MemoryDumpTask.Result r) {
				task = null;
				start.setText(R.string.dcdiag_start);
				progress.setProgress(r.success ? 100 : 0);
				output.setText(r.success ? describe(c.startAddress, r) : getString(R.string.dcdiag_failed, r.message));
			}
		};
		start.setText(R.string.dcdiag_cancel);
		progress.setProgress(0);
		output.setText(R.string.dcdiag_running);
		task.execute(c);
	}

	/**
	 * Writes a header line from dcdiag_done, then 16 bytes per line behind a four-digit hex
	 * address: with address 0x100, byte 16 starts the line "0110". %02X prints a negative byte
	 * unsigned, so -1 shows as FF.
	 */
	private String describe(int address, MemoryDumpTask.Result r) {
		StringBuilder s = new StringBuilder(getString(R.string.dcdiag_done, r.data.length, r.errorCount,
				r.deviceInfo == null ? "" : r.deviceInfo));
		for (int i = 0; i < r.data.length; i++) {
			if (i % 16 == 0)
				s.append(String.format("\n%04X ", address + i));
			s.append(String.format(" %02X", r.data[i]));
		}
		return s.toString();
	}
}
