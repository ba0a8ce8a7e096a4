/*
 * Hosts one dive profile fragment through FragmentHostActivity. Subclasses can override
 * createProfileFragment to supply their own DiveProfileFragment subclass.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.DiveProfileFragment;
import com.galrelin.common.ui.activities.FragmentHostActivity;

public class DiveProfileGraphActivity
	extends FragmentHostActivity
{
	@Override
	protected Fragment createFragment()
	{
		return createProfileFragment();
	}
	
	protected DiveProfileFragment createProfileFragment()
	{
		return new DiveProfileFragment();
	}
}
