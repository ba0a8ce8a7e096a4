/*
 * Shows the dive log sort and filter preferences and keeps each preference's summary in step with
 * the stored query. onCreate inflates the preferences, looks up the ones it relabels and may drop
 * the owner filter. It then registers a shared-preference listener, so every saved change reruns
 * updateSummaries, and onDestroy unregisters it. updateSummaries rebuilds labels from the query
 * that DiveLogPreferences loads, not from the preference values directly. Opening and closing use
 * matching slide-up and slide-down transitions.
 */
package com.galrelin.common.divelog.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogPreferences;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.ui.activities.PreferenceBaseActivity;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StringUtils;

public class DiveFilterPreferenceActivity extends PreferenceBaseActivity {
	private Preference orderByPref;
	private Preference orderDirectionPref;

	private Preference ownerPref;
	private Preference ownerNamePref;
	private Preference typePref;
	private Preference dateAfterPref;
	private Preference dateBeforePref;

	private PreferenceGroup filterGroup;

	/**
	 * Fires for any key in the default shared preferences, not only the filter keys, and
	 * recomputes every summary each time.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			updateSummaries();
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		// Set right after finish() so the slide-down exit replaces the default close animation,
		// mirroring the slide-up set in onCreate.
		overridePendingTransition(AppResources.anim.activity_transition_static,
                AppResources.anim.activity_transition_slide_down_out);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference lookups below, which depend on these preferences
		// being inflated.
		addPreferencesFromResource(AppResources.xml.pref_filter_options);

		overridePendingTransition(AppResources.anim.activity_transition_slide_up_in,
				AppResources.anim.activity_transition_static);

		orderByPref = findPreference("pref_divelog_sort_orderby");
		orderDirectionPref = findPreference("pref_divelog_sort_direction");

		ownerPref = findPreference("pref_divelog_filter_owner");
		ownerNamePref = findPreference("pref_divelog_filter_owner_name");
		typePref = findPreference("pref_divelog_filter_type");
		dateAfterPref = findPreference("pref_divelog_filter_date_after");
		dateBeforePref = findPreference("pref_divelog_filter_date_before");
		filterGroup = (PreferenceGroup)
			findPreference("pref_group_filter");

		// Hide the owner filter when the activity's meta-data asks for it
		try {
			// Reads this activity's manifest meta-data. A hide_online_filters flag set to true
			// removes the owner preference; if the component is not found, the exception is
			// ignored and the owner preference stays.
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			boolean hideFilters = false;
			if ( meta != null && meta.containsKey("hide_online_filters") ) {
				hideFilters = meta.getBoolean("hide_online_filters");
			}

			if ( hideFilters ) {
				filterGroup.removePreference(ownerPref);
			}
		} catch ( NameNotFoundException e ) {
		}

		// Registered before the first summary pass and kept until onDestroy, so labels follow
		// changes while the screen is open.
		PreferenceManager.getDefaultSharedPreferences(DiveFilterPreferenceActivity.this).
				registerOnSharedPreferenceChangeListener(prefListener);

		// Gives every preference its initial summary before any change event arrives.
		updateSummaries();
		

		ActivityHelper.initActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		PreferenceManager.getDefaultSharedPreferences(DiveFilterPreferenceActivity.this)
				.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	private void updateSummaries() {
		// The query is reloaded on each call, so the summaries follow the stored state rather than
		// any cached copy.
		DiveLogQuery query = DiveLogPreferences.loadDiveLogQuery(DiveFilterPreferenceActivity.this);

		boolean profilesOnly = false;
		// true while no usable log type filter is set
		boolean filterLogTypes = true;
		boolean filterDateStart = false;
		boolean filterDateEnd = false;

		String filterLogTypesText = null;

		// A sort field or direction outside the listed cases leaves that summary as it was.
		switch ( query.sortField ) {
			case Date:
				orderByPref.setSummary(AppResources.string.array_order_by_date);
				break;
			case Location:
				orderByPref.setSummary(AppResources.string.array_order_by_loc);
				break;
			case Name:
				orderByPref.setSummary(AppResources.string.array_order_by_name);
				break;
			case Owner:
				orderByPref.setSummary(AppResources.string.array_order_by_owner);
				break;
			case Type:
				orderByPref.setSummary(AppResources.string.array_order_by_type);
				break;
		}

		switch ( query.sortDirection ) {
			case Ascending:
				orderDirectionPref.setSummary(AppResources.string.array_order_method_asc);
				break;
			case Descending:
				orderDirectionPref.setSummary(AppResources.string.array_order_method_desc);
				break;
		}

		// Each pass resets the owner summary to "me" and removes the owner-name row. Only a
		// UserLogs filter below adds the row back with the user name, so switching away from
		// UserLogs hides it again.
		ownerPref.setSummary(AppResources.string.array_filter_log_owners_me);
		filterGroup.removePreference(ownerNamePref);

		// Filters are applied in array order, so if one key appears twice, the later entry's
		// summary wins.
		Pair<DiveLogQuery.FilterKey, String>[] filters = query.getFilters();
		if ( filters != null ) {
			for ( Pair<DiveLogQuery.FilterKey, String> filter : filters ) {
				if ( filter.first == DiveLogQuery.FilterKey.MyLogs ) {
					ownerPref.setSummary(AppResources.string.array_filter_log_owners_me);
				} else if ( filter.first == DiveLogQuery.FilterKey.FriendsLogs ) {
					ownerPref.setSummary(AppResources.string.array_filter_log_owners_friend);
				} else if ( filter.first == DiveLogQuery.FilterKey.AllLogs ) {
					ownerPref.setSummary(AppResources.string.array_filter_log_owners_all);
				} else if ( filter.first == DiveLogQuery.FilterKey.UserLogs ) {
					ownerPref.setSummary(AppResources.string.array_filter_log_owners_user);
					filterGroup.addPreference(ownerNamePref);
					ownerNamePref.setSummary(filter.second);
				} else if ( filter.first == DiveLogQuery.FilterKey.LogType ) {
					// An empty value or one longer than 8 characters counts as no type filter and
					// leads to an "all" summary.
					if ( StringUtils.isEmpty(filter.second) ||
							filter.second.length() > 8 ) {
						filterLogTypes = true;
					} else {
						filterLogTypesText = filter.second;
						filterLogTypes = false;
					}
				} else if ( filter.first == DiveLogQuery.FilterKey.ProfilesOnly ) {
					profilesOnly = true;
				} else if ( filter.first == DiveLogQuery.FilterKey.DateEnd ) {
					dateBeforePref.setSummary(filter.second);
					filterDateEnd = true;
				} else if ( filter.first == DiveLogQuery.FilterKey.DateStart ) {
					dateAfterPref.setSummary(filter.second);
					filterDateStart = true;
				}
			}
		}

		// With no usable type filter, the ProfilesOnly flag decides between the plain "all" label
		// and the label noting that profiles are hidden.
		if ( filterLogTypes ) {
			if ( profilesOnly ) {
				typePref.setSummary(AppResources.string.array_filter_log_types_all_hideprof);
			} else {
				typePref.setSummary(AppResources.string.array_filter_log_types_all);
			}
		} else {
			// A single code from 0 to 4 picks its own label. Any other short value, such as "0,3",
			// gets the generic "some" summary.
			if ( filterLogTypesText.equals("0") ) {
				typePref.setSummary(AppResources.string.array_filter_log_types_web);
			} else if ( filterLogTypesText.equals("1") ) {
				typePref.setSummary(AppResources.string.array_filter_log_types_virtual);
			} else if ( filterLogTypesText.equals("2") ) {
				typePref.setSummary(AppResources.string.array_filter_log_types_plan);
			} else if ( filterLogTypesText.equals("3") ) {
				typePref.setSummary(AppResources.string.array_filter_log_types_manual);
			} else if ( filterLogTypesText.equals("4") ) {
				typePref.setSummary(AppResources.string.array_filter_log_types_imported);
			} else {
				typePref.setSummary(AppResources.string.pref_filter_log_types_some);
			}
		}
		// Dates with no matching filter show "any", which overwrites a date left from an earlier
		// pass.
		if ( !filterDateStart ) {
			dateAfterPref.setSummary(AppResources.string.pref_filter_date_any);
		}
		if ( !filterDateEnd ) {
			dateBeforePref.setSummary(AppResources.string.pref_filter_date_any);
		}
	}
}
