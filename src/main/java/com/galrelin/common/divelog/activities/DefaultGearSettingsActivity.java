package com.galrelin.common.divelog.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.fragments.GearSetFragment;
import com.galrelin.common.divelog.fragments.GearSettingsListFragment;
import com.galrelin.common.ui.activities.PreferenceBaseActivity;
import com.galrelin.common.util.ActivityHelper;

/**
 * Provides access to the default gear sets settings fragment.
 */
public class DefaultGearSettingsActivity extends PreferenceBaseActivity {
	private GearSettingsListFragment gearSettingsFragment;
	private GearSetFragment gearSetFragment;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.initActivity(this);
	}

	/**
	 * Attaches a fragment holding a list of the available gear sets after the
	 * UI is created.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The list fragment is added in onPostCreate, after the base activity's onCreate work. A
		// recreated activity keeps the fragments the system restored.
		if (savedInstanceState != null) return;
		gearSettingsFragment = new GearSettingsListFragment();

		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.add(android.R.id.content, gearSettingsFragment);
		trans.commit();
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller,
			Preference pref) {
		String prefKey = pref.getKey();
		// Stays true when this activity opens the gear set itself; otherwise the base class
		// decides.
		boolean consumed = true;

		// Only preferences naming DefaultGearSettingsFragment open a gear set here. Keys other
		// than the three listed leave the set number unset.
		if ( pref.getFragment().equals("DefaultGearSettingsFragment") ) {
			gearSetFragment = new GearSetFragment();

			if ( prefKey.equals("user_gear_set_one") ) {
				gearSetFragment.setGearSet(1);
			} else if ( prefKey.equals("user_gear_set_two") ) {
				gearSetFragment.setGearSet(2);
			} else if ( prefKey.equals("user_gear_set_three") ) {
				gearSetFragment.setGearSet(3);
			}

			// Replacing and adding to the back stack lets Back return to the gear set list.
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.replace(android.R.id.content, gearSetFragment);
			trans.addToBackStack(null);
			trans.commit();
		} else {
			consumed = super.onPreferenceStartFragment(caller, pref);
		}

		return consumed;
	}
}
