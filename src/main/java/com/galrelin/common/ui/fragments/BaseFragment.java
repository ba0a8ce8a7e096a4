/*
 * Preference fragment base class with a Back hook and helpers that build preference screens in
 * code.
 */
package com.galrelin.common.ui.fragments;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

public class BaseFragment extends PreferenceFragment {

	/** @return true when the fragment handled Back itself */
	public boolean handleBackPressed() {
		// By default Back is left to the activity.
		return false;
	}

	protected PreferenceScreen newScreen() {
		PreferenceScreen s = getPreferenceManager().createPreferenceScreen(getActivity());
		// The new screen replaces any screen shown before.
		setPreferenceScreen(s);
		return s;
	}

	protected Preference addEntry(PreferenceGroup group, CharSequence title, CharSequence summary) {
		Preference p = new Preference(getActivity());
		// Not persistent, so these entries only display text and store nothing in the shared
		// preferences.
		p.setPersistent(false);
		p.setTitle(title);
		p.setSummary(summary);
		group.addPreference(p);
		return p;
	}
}
