/*
 * Base activity that fills its whole content area with one fragment made by the subclass.
 */
package com.galrelin.common.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Shows the fragment made by createFragment as the whole content.
 */
public abstract class FragmentHostActivity extends Activity {
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restart the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			// android.R.id.content is the activity's root view, so no layout is needed. Adding
			// again after a restart would put a second copy on top of the restored fragment.
			getFragmentManager().beginTransaction().add(android.R.id.content, createFragment()).commit();
		}
	}
}
