/*
 * Limits the fragments this preference activity will create by name to classes whose full names
 * start with the library's package prefix. Null names are refused.
 */
package com.galrelin.common.ui.activities;

import android.preference.PreferenceActivity;

/**
 * Preference screen of the library: it may open the preference fragments of the library and app.
 */
public class PreferenceBaseActivity extends PreferenceActivity {
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName != null && fragmentName.startsWith("com.galrelin.common.");
	}
}
