/*
 * Builds a two-entry preference screen whose clicks report the user's choice to the Listener given
 * through setListener.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.fragments.BaseFragment;

/** Asks whether the BlueBuddy is already paired (first) or is to be paired now (second). */
public class ChooserFragment extends BaseFragment {

	public interface Listener {
		void onFirstChosen();
		void onSecondChosen();
	}

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen s = newScreen();
		// Both click handlers call listener without a null check, so setListener must come before
		// the user can click. Returning true marks the click as handled.
		addEntry(s, getText(R.string.chooser_paired), getText(R.string.chooser_paired_summary))
				.setOnPreferenceClickListener(p -> {
					listener.onFirstChosen();
					return true;
				});
		addEntry(s, getText(R.string.chooser_pair), getText(R.string.chooser_pair_summary))
				.setOnPreferenceClickListener(p -> {
					listener.onSecondChosen();
					return true;
				});
	}
}
