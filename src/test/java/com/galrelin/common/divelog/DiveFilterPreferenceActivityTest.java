/*
 * Checks that the filter and sort preference screen writes summaries from the values stored in the
 * default shared preferences. It rebuilds them when those values change while the screen is open.
 * The owner-name entry only exists while the owner filter is "user". The activity's
 * `hide_online_filters` meta-data removes the owner choice.
 */
package com.galrelin.common.divelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.activities.DiveFilterPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiveFilterPreferenceActivityTest {
	/**
	 * The same default preferences the activity reads; the tests write to them directly and use
	 * `commit` so each write lands before the next assertion.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * `String.valueOf` turns a null summary into "null" instead of throwing, so a missing summary
	 * shows up as a failed comparison.
	 */
	private static String summary(DiveFilterPreferenceActivity a, String key) {
		return String.valueOf(a.findPreference(key).getSummary());
	}

	@Test
	public void summariesFollowTheStoredValues() {
		// These values are stored before the activity starts, so its first summaries already
		// reflect them.
		prefs.edit().putString("pref_divelog_filter_owner", "user").putString("pref_divelog_filter_owner_name", "ann")
				.putString("pref_divelog_filter_type", "virtual").putString("pref_divelog_filter_date_after", "2024-01-02").commit();
		DiveFilterPreferenceActivity a = Robolectric.setupActivity(DiveFilterPreferenceActivity.class);
		// With nothing stored, the sort defaults show as Date and Descending.
		assertEquals("Date", summary(a, "pref_divelog_sort_orderby"));
		assertEquals("Descending", summary(a, "pref_divelog_sort_direction"));
		assertEquals("One user's", summary(a, "pref_divelog_filter_owner"));
		assertEquals("ann", summary(a, "pref_divelog_filter_owner_name"));
		assertEquals("Virtual", summary(a, "pref_divelog_filter_type"));
		assertEquals("2024-01-02", summary(a, "pref_divelog_filter_date_after"));
		// An unset date filter shows "Any".
		assertEquals("Any", summary(a, "pref_divelog_filter_date_before"));

		// a change while the screen is open rebuilds the summaries
		prefs.edit().putString("pref_divelog_filter_owner", "friends").putString("pref_divelog_filter_type", "hide_noprofile")
				.putString("pref_divelog_sort_orderby", "owner").remove("pref_divelog_filter_date_after").commit();
		assertEquals("Friends'", summary(a, "pref_divelog_filter_owner"));
		// With the owner filter no longer "user", the owner-name preference is removed from the
		// screen.
		assertNull(a.findPreference("pref_divelog_filter_owner_name"));
		assertEquals("All types with a profile", summary(a, "pref_divelog_filter_type"));
		assertEquals("Owner", summary(a, "pref_divelog_sort_orderby"));
		// Removing the stored date sends its summary back to "Any".
		assertEquals("Any", summary(a, "pref_divelog_filter_date_after"));
	}

	@Test
	public void hideOnlineFiltersMetaDataRemovesTheOwnerChoice() {
		// Registers the activity with `hide_online_filters` in its meta-data through Robolectric's
		// package manager shadow before launch, so the activity reads it on creation.
		ActivityInfo info = new ActivityInfo();
		info.name = DiveFilterPreferenceActivity.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		info.metaData = new Bundle();
		info.metaData.putBoolean("hide_online_filters", true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		DiveFilterPreferenceActivity a = Robolectric.setupActivity(DiveFilterPreferenceActivity.class);
		assertNull(a.findPreference("pref_divelog_filter_owner"));
		assertNotNull(a.findPreference("pref_divelog_filter_type"));
	}
}
