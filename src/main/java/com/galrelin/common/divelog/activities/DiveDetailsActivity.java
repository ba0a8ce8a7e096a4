/*
 * Hosts one dive details fragment through FragmentHostActivity. Subclasses can override
 * createDiveDetailsFragment to supply their own DiveDetailsFragment subclass.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.DiveDetailsFragment;
import com.galrelin.common.ui.activities.FragmentHostActivity;

public class DiveDetailsActivity
	extends FragmentHostActivity
{
	@Override
	protected Fragment createFragment()
	{
		return createDiveDetailsFragment();
	}
	
	protected DiveDetailsFragment createDiveDetailsFragment()
	{
		return new DiveDetailsFragment();
	}
}
