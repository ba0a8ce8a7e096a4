/*
 * Walks the default gear settings screen: the list fragment in `android.R.id.content` opens a
 * per-slot `GearSetFragment` whose preference keys carry the slot number. The values entered there
 * are read back through `DiveLogPreferences.loadGearSet`. Going back shows the set's name as the
 * list summary, and recreating the activity must not stack a second list fragment.
 */
package com.galrelin.common.divelog;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.activities.DefaultGearSettingsActivity;
import com.galrelin.common.divelog.fragments.GearSetFragment;
import com.galrelin.common.divelog.fragments.GearSettingsListFragment;
import com.galrelin.common.divelog.log.DiveLogUserData.SuitType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultGearSettingsActivityTest {
	/**
	 * Fragment commits run asynchronously, so pending transactions are executed first. Without
	 * that, `findFragmentById` could still return the previous fragment.
	 */
	private static Fragment shown(DefaultGearSettingsActivity a) {
		a.getFragmentManager().executePendingTransactions();
		return a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void pickingAGearSetEditsThatSlot() {
		DefaultGearSettingsActivity a = Robolectric.setupActivity(DefaultGearSettingsActivity.class);
		PreferenceFragment list = (PreferenceFragment) shown(a);
		assertTrue(list instanceof GearSettingsListFragment);
		assertEquals("Gear set 3", list.findPreference("user_gear_set_three").getTitle().toString());

		// Picking set two replaces the list with a fragment whose keys all start with `slot_2_`.
		assertTrue(a.onPreferenceStartFragment(list, list.findPreference("user_gear_set_two")));
		PreferenceFragment set = (PreferenceFragment) shown(a);
		assertTrue(set instanceof GearSetFragment);
		((EditTextPreference) set.findPreference("slot_2_gear_set_name")).setText("Tropic");
		((ListPreference) set.findPreference("slot_2_default_suit_type")).setValue("w");
		((EditTextPreference) set.findPreference("slot_2_default_suit_thickness")).setText("5");
		((EditTextPreference) set.findPreference("slot_2_default_tank_endpressure")).setText("50.5");
		((EditTextPreference) set.findPreference("slot_2_default_weights")).setText("4.5");

		// Slot 2's values are parsed on load: "w" maps to Wetsuit, and the texts "5", "50.5" and
		// "4.5" become floats. Slot 1 is untouched, so its name is null.
		DiveLogPreferences.GearSetting g = DiveLogPreferences.loadGearSet(a, 2);
		assertEquals("Tropic", g.gearSetName);
		assertEquals(SuitType.Wetsuit, g.suitType);
		assertEquals(5f, g.suitThickness, 0);
		assertEquals(50.5f, g.endPressure, 0);
		assertEquals(4.5f, g.weights, 1e-6);
		assertNull(DiveLogPreferences.loadGearSet(a, 1).gearSetName);

		// Back returns to the list, which names the set
		a.getFragmentManager().popBackStackImmediate();
		list = (PreferenceFragment) shown(a);
		// The list summary shows the name just entered for that slot.
		assertEquals("Tropic", list.findPreference("user_gear_set_two").getSummary().toString());

		// a recreated screen (rotation) keeps one list
		a = Robolectric.buildActivity(DefaultGearSettingsActivity.class).setup().recreate().get();
		// One fragment after recreation means the restored list was not added a second time.
		assertEquals(1, a.getFragmentManager().getFragments().size());
	}
}
