/*
 * Shows the pairing instructions and a Continue entry that names ResultFragment as its fragment,
 * so a click asks the hosting activity to open it.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.fragments.BaseFragment;

/** The user confirms the BlueBuddy is paired in the phone's settings, then sees the result. */
public class ConfirmFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen s = newScreen();
		addEntry(s, getText(R.string.confirm_title), getText(R.string.confirm_instructions));
		Preference next = addEntry(s, getText(R.string.pairing_continue), null);
		// Uses the same key and target as PairingFragment's Continue entry.
		next.setKey("pairing_continue");
		next.setFragment(ResultFragment.class.getName());
	}
}
