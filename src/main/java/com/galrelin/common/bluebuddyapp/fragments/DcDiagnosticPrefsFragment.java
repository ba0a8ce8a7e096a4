/*
 * Shows the dump settings from an XML resource and turns the stored values into a MemoryDumpTask
 * config. The click listener has to be set before onCreate, which attaches it to the done entry.
 * readConfig is static, so the dump screen reads the settings without this fragment.
 */
package com.galrelin.common.bluebuddyapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask;
import com.galrelin.common.bluebuddyapp.R;

/** Settings of the memory dump: format, start, end, step, link delay, paged. */
public class DcDiagnosticPrefsFragment extends PreferenceFragment {
	private Preference.OnPreferenceClickListener listener;

	public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dc_diagnostic_prefs);
		findPreference("dcdiag_done").setOnPreferenceClickListener(listener);
	}

	/**
	 * Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal: "0x78" gives 120 and
	 * "010" gives 8; empty or malformed text gives def.
	 */
	private static int number(SharedPreferences p, String key, int def) {
		try {
			return Integer.decode(p.getString(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The task's config from the stored settings (addresses may be hex, "0x..."). */
	public static MemoryDumpTask.Config readConfig(Context context, MemoryDumpTask task) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		MemoryDumpTask.Config c = task.createConfig();
		// Only the numbers fall back to defaults: a stored name that is not a DumpFormat constant
		// makes valueOf throw IllegalArgumentException.
		c.format = MemoryDumpTask.DumpFormat.valueOf(p.getString("dcdiag_format", "SuuntoModern"));
		c.startAddress = number(p, "dcdiag_start", 0);
		c.endAddress = number(p, "dcdiag_end", 0x100);
		c.stepSize = number(p, "dcdiag_step", 120);
		c.linkDelay = number(p, "dcdiag_delay", 500);
		c.paged = p.getBoolean("dcdiag_paged", false);
		return c;
	}
}
