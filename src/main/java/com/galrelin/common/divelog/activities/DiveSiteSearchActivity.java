/*
 * Asks for a site name. OK with a non-blank name returns a DiveSite as a result extra and closes;
 * a blank one only marks the field. find reuses the site object of the first stored log whose site
 * has that name, so its other details come along. If there is none, it builds a new DiveSite from
 * the name.
 */
package com.galrelin.common.divelog.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.DiveLogHolder;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.util.ActivityHelper;

/**
 * Picks a dive site by name: the site of a stored log of that name, else a new site of the name.
 * The site is returned under "com.galrelin.common.divelog.activities.log".
 */
public class DiveSiteSearchActivity extends Activity {
	/** Where sites are looked up. */
	public enum MapSource { Local }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dive_site_search);
		final EditText name = findViewById(R.id.site_search_name);
		findViewById(R.id.site_search_ok).setOnClickListener(v -> {
			// Trimmed, so spaces alone count as empty and lookups match names without surrounding
			// spaces.
			String text = name.getText().toString().trim();
			if (text.isEmpty()) {
				name.setError(getString(R.string.site_search_empty));
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra("com.galrelin.common.divelog.activities.log", find(text)));
			finish();
		});
		ActivityHelper.initActivity(this);
	}

	private DiveSite find(String name) {
		if (DiveLogHolder.sortField != null) {
			// the stored logs of a site of this name are the ones related to a log at such a site
			DiveLogHeader probe = new DiveLogHeader(DiveLogHeader.StorageType.Local);
			probe.setSite(new DiveSite(name));
			// Limit 1 gives at most the first match in the store's order, which is newest first.
			DiveLogHeader[] found = DiveLogHolder.sortField.getRelatedLogs(probe, 1);
			if (found.length > 0) return found[0].getDetails().getSite();
		}
		return new DiveSite(name);
	}
}
