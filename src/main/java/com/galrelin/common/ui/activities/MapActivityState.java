/*
 * Callbacks an app can supply to add options menu items and handle their selection; each method is
 * given the activity it acts for.
 */
package com.galrelin.common.ui.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Optional hook of the app into the dive log screens' options menu.
 */
public interface MapActivityState {
	void onCreateOptionsMenu(Activity activity, Menu menu);

	/** True when the item was handled. */
	boolean onOptionsItemSelected(Activity activity, MenuItem item);
}
