/*
 * Covers the static `DiveLogPreferences` readers over the default shared preferences: gear sets
 * stored under slot-numbered keys, the dive log query built from the sort and filter settings, and
 * the map, conservatism, plan and simulation settings with their defaults. It also covers
 * `isExtraEnabled`, which follows a setting named by an intent extra. Each test writes the stored
 * values it needs with `commit` and then checks what the readers return.
 */
package com.galrelin.common.divelog;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;


import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.comm.DiveLogQuery.FilterKey;
import com.galrelin.common.divelog.log.DiveLogUserData.SuitForm;
import com.galrelin.common.divelog.log.DiveLogUserData.SuitType;
import com.galrelin.common.simulation.tank.TankType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiveLogPreferencesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	@Test
	public void gearSetsReadTheSlotKeysAndDefaults() {
		// Some values are stored as ints in scaled units: airmix 32 reads as 0.32 and weights 45
		// read as 4.5. `default_gear_set` 2 marks slot 2 as the default.
		prefs.edit().putString("slot_2_gear_set_name", "Cold").putString("slot_2_default_suit_type", "d")
				.putString("slot_2_default_suit_form", "lj").putInt("slot_2_default_tank_airmix", 32)
				.putInt("slot_2_default_weights", 45).putInt("default_gear_set", 2).commit();
		DiveLogPreferences.GearSetting set = DiveLogPreferences.getDefaultGearSet(ctx);
		assertEquals("Cold", set.gearSetName);
		assertEquals(SuitType.Drysuit, set.suitType);
		assertEquals(SuitForm.LongJohns, set.suitForm);
		assertEquals(0.32f, set.airMix, 1e-6);
		assertEquals(4.5f, set.weights, 1e-6);
		assertTrue(set.defaultGearSet);
		// An empty slot falls back to defaults: no suit, user-defined form, the shared AL80 tank
		// instance and a thickness of 3.
		DiveLogPreferences.GearSetting other = DiveLogPreferences.loadGearSet(ctx, 1);
		assertFalse(other.defaultGearSet);
		assertEquals(SuitType.None, other.suitType);
		assertEquals(SuitForm.UserDefined, other.suitForm);
		assertSame(TankType.of(TankType.Model.AL80), other.tankType);
		assertEquals(3f, other.suitThickness, 0);
		// `slotKey` swaps the slot number in a key: slot 2's name key becomes
		// "slot_3_gear_set_name".
		assertEquals("slot_3_gear_set_name", DiveLogPreferences.slotKey("slot_2_gear_set_name", 3));
	}

	@Test
	public void diveLogQueryFollowsThePreferences() {
		// With nothing stored, the query sorts by date descending over local logs, for the user
		// only, with no filters.
		DiveLogQuery q = DiveLogPreferences.loadDiveLogQuery(ctx);
		assertEquals(DiveLogQuery.SortKey.Date, q.sortField);
		assertEquals(DiveLogQuery.Direction.Descending, q.sortDirection);
		assertEquals(DiveLogQuery.Source.Local, q.source);
		assertTrue(q.mineOnly);
		assertEquals(0, q.getFilters().length);

		// These codes map to query values: location to Location, asc to Ascending and divepal to
		// Cloud. Naming one owner clears `mineOnly`. The filters come in a fixed order, owner then
		// type then date, and type "plan" becomes "2".
		prefs.edit().putString("pref_divelog_sort_orderby", "location").putString("pref_divelog_sort_direction", "asc")
				.putString("pref_divelog_filter_source", "divepal").putString("pref_divelog_filter_owner", "user")
				.putString("pref_divelog_filter_owner_name", "ann").putString("pref_divelog_filter_type", "plan")
				.putString("pref_divelog_filter_date_before", "2024-05-01").commit();
		q = DiveLogPreferences.loadDiveLogQuery(ctx);
		assertEquals(DiveLogQuery.SortKey.Location, q.sortField);
		assertEquals(DiveLogQuery.Direction.Ascending, q.sortDirection);
		assertEquals(DiveLogQuery.Source.Cloud, q.source);
		assertFalse(q.mineOnly);
		Pair<FilterKey, String>[] f = q.getFilters();
		assertEquals(3, f.length);
		assertEquals(Pair.create(FilterKey.UserLogs, "ann"), f[0]);
		assertEquals(Pair.create(FilterKey.LogType, "2"), f[1]);
		assertEquals(Pair.create(FilterKey.DateEnd, "2024-05-01"), f[2]);

		// The filter order holds for other values too: friends gives `FriendsLogs` first and
		// hide_noprofile gives `ProfilesOnly` second.
		prefs.edit().putString("pref_divelog_filter_type", "hide_noprofile").putString("pref_divelog_filter_owner", "friends").commit();
		f = DiveLogPreferences.loadDiveLogQuery(ctx).getFilters();
		assertEquals(FilterKey.FriendsLogs, f[0].first);
		assertEquals(FilterKey.ProfilesOnly, f[1].first);
	}

	@Test
	public void mapConservatismPlanAndSimulationSettings() {
		assertEquals(DiveSiteSearchActivity.MapSource.Local, DiveLogPreferences.getMapSource(ctx));
		DiveLogPreferences.saveMapStyle(2, ctx);
		assertEquals(2, DiveLogPreferences.getMapStyle(ctx));
		prefs.edit().putInt("map_source", 5).commit();
		// An out-of-range stored map source (5) falls back to Local.
		assertEquals(DiveSiteSearchActivity.MapSource.Local, DiveLogPreferences.getMapSource(ctx));

		// The user conservatism defaults to 0; code "l" reads as 2.
		assertEquals(0, DiveLogPreferences.getUserConservatism(ctx));
		prefs.edit().putString("user_conservatism", "l").commit();
		assertEquals(2, DiveLogPreferences.getUserConservatism(ctx));
		// With no plan setting stored, the plan level follows the user's level, 2.
		assertEquals(2, DiveLogPreferences.getPlanConservatismLevel(ctx));
		prefs.edit().putString("plan_setting_conservatism", "c").putString("user_conservatism", "x").commit();
		// A plan code "c" gives 1, while an unknown user code "x" gives −1.
		assertEquals(1, DiveLogPreferences.getPlanConservatismLevel(ctx));
		assertEquals(-1, DiveLogPreferences.getUserConservatism(ctx));
		assertEquals("c", DiveLogPreferences.getPlanConservatismCode(ctx));

		// With nothing stored, the plan defaults are a 60 surface interval and the "custom" type.
		assertEquals(60, DiveLogPreferences.getPlanSurfaceInterval(ctx));
		assertEquals("custom", DiveLogPreferences.getPlanType(ctx));
		prefs.edit().putFloat("plan_setting_max_depth", 18.5f).putInt("plan_setting_max_time", 30).commit();
		assertEquals(18.5f, DiveLogPreferences.getPlanMaxDepth(ctx), 0);
		assertEquals(30, DiveLogPreferences.getPlanMaxTime(ctx));

		assertTrue(DiveLogPreferences.isSimulationComputerAvailable(ctx));
		assertEquals("dn_basic_mobile", DiveLogPreferences.getSimulationComputer(ctx));
	}

	@Test
	public void extraIsEnabledUnlessItsSettingIsUnsetOrI() {
		// With no extra on the intent, the feature is enabled. An extra names the setting to
		// consult: unset or "i" disables it, and "e" enables it.
		Intent intent = new Intent();
		assertTrue(DiveLogPreferences.isExtraEnabled(ctx, intent, "feature"));
		intent.putExtra("feature", "feature_setting");
		assertFalse(DiveLogPreferences.isExtraEnabled(ctx, intent, "feature"));
		prefs.edit().putString("feature_setting", "i").commit();
		assertFalse(DiveLogPreferences.isExtraEnabled(ctx, intent, "feature"));
		prefs.edit().putString("feature_setting", "e").commit();
		assertTrue(DiveLogPreferences.isExtraEnabled(ctx, intent, "feature"));
	}
}
