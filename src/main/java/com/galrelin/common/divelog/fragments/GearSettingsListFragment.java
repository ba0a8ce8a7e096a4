/*
 * Lists the three gear set slots as preference entries, each with a fragment name given as a
 * string, and shows each set's stored name as its summary.
 */
package com.galrelin.common.divelog.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.DiveLogPreferences;

/**
 * The three gear sets; each entry opens DefaultGearSettingsFragment for its slot.
 */
public class GearSettingsListFragment extends PreferenceFragment {
	private static final String[] KEYS = { "user_gear_set_one", "user_gear_set_two", "user_gear_set_three" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
		for (int i = 0; i < KEYS.length; i++) {
			Preference pref = new Preference(getActivity());
			// These keys serve only to find the entries again in onResume.
			pref.setKey(KEYS[i]);
			pref.setFragment("DefaultGearSettingsFragment");
			pref.setTitle(getString(R.string.gear_set_title, i + 1));
			screen.addPreference(pref);
		}
		setPreferenceScreen(screen);
	}

	@Override
	public void onResume() {
		super.onResume();
		// the names may have been edited in the gear set screen
		for (int i = 0; i < KEYS.length; i++) {
			// Slots are numbered from 1, so entry i shows set i + 1. findPreference always finds
			// the entry, because onCreate added every key.
			findPreference(KEYS[i]).setSummary(DiveLogPreferences.loadGearSet(getActivity(), i + 1).gearSetName);
		}
	}
}
