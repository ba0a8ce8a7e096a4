/*
 * Back first pops the fragment back stack and finishes the activity only when there is nothing
 * left to pop.
 */
package com.galrelin.common.ui.activities;

import android.preference.PreferenceActivity;

public class BaseActivity extends PreferenceActivity {

	/** Back closes the screen opened last, the activity after the last one. */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}
}
