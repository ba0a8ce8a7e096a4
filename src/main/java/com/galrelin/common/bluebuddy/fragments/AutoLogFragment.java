/*
 * Shows the auto-log preferences from their XML resource, reading and writing them in the
 * preferences file whose name init supplies.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.os.Bundle;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.fragments.BaseFragment;

/** Edits when the logger starts logging by itself. */
public class AutoLogFragment extends BaseFragment {

	private String settings;

	/**
	 * Must be called before onCreate, which hands this name to the preference manager before the
	 * resource's preferences load their values.
	 */
	public void init(String settings) {
		this.settings = settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(settings);
		addPreferencesFromResource(R.xml.pref_auto_log);
	}
}
