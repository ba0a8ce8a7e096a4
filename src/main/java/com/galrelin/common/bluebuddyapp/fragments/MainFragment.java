/*
 * Main settings screen. The download logs entry runs a LogDownload and shows its progress in the
 * entry's summary, then ends with a toast of the new log count or the error.
 */
package com.galrelin.common.bluebuddyapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.bluebuddyapp.device.download.LogDownload;
import com.galrelin.common.ui.fragments.BaseFragment;

public class MainFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_main);
		findPreference("device_download_logs").setOnPreferenceClickListener(this::download);
	}

	private boolean download(final Preference pref) {
		// The application context serves the callbacks, which can come after the fragment has left
		// its activity.
		final Context ctx = getActivity().getApplicationContext();
		new LogDownload(getActivity()).start(new LogDownload.Listener() {
			@Override
			public void onProgress(int done, int total) {
				pref.setSummary(ctx.getString(R.string.download_progress, done, total));
			}

			@Override
			public void onFinished(int newLogs, String error) {
				pref.setSummary(null);
				Toast.makeText(ctx, error == null ? ctx.getString(R.string.download_done, newLogs)
						: ctx.getString(R.string.download_failed, error), Toast.LENGTH_LONG).show();
			}
		});
		// true marks the click as handled.
		return true;
	}
}
