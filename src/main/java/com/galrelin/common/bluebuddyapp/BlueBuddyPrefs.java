/*
 * Builds scan filters and settings from resources, and per-device preference file names from the
 * default preferences.
 */
package com.galrelin.common.bluebuddyapp;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class BlueBuddyPrefs {

	/** One filter per advertised name of the devices the app talks to. */
	public static List<ScanFilter> getScanFilter(Context ctx) {
		List<ScanFilter> filters = new ArrayList<>();
		for (String name : ctx.getResources().getStringArray(R.array.scan_device_names)) {
			// A scan reports a device that matches any one of the filters, so any listed name is
			// enough.
			filters.add(new ScanFilter.Builder().setDeviceName(name).build());
		}
		return filters;
	}

	public static ScanSettings getScanOptions(Context ctx) {
		// ctx is not used; the scan always runs in low-latency mode.
		return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
	}

	/** @return the name of the preferences file holding the log settings of the chosen device */
	public static String getLogSettings(Context ctx) {
		// Each address gets its own file. Without a stored address the suffix is empty, and all
		// such callers share one file.
		return "log_settings_" + PreferenceManager.getDefaultSharedPreferences(ctx).getString("device_address", "");
	}
}
