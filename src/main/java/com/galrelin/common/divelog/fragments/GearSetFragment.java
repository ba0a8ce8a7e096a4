/*
 * Builds in code a settings screen for one numbered gear set slot. Each preference's key comes
 * from DiveLogPreferences.slotKey applied to a base name and the slot, so the same screen edits
 * different stored values for each slot. Numeric fields go through NumberPreference, which stores
 * a float or a scaled int instead of the typed text. The default-set checkbox stays apart: it has
 * no key of its own and writes the shared default_gear_set number instead.
 */
package com.galrelin.common.divelog.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.DiveLogPreferences;
import com.galrelin.common.simulation.tank.TankType;

/**
 * Edits one gear set slot, storing each value with the type DiveLogPreferences.loadGearSet reads.
 */
public class GearSetFragment extends PreferenceFragment {
	/**
	 * Must be set through setGearSet before onCreate runs, because onCreate builds every key from
	 * it.
	 */
	private int slot;
	private PreferenceScreen screen;

	public void setGearSet(int slot) {
		this.slot = slot;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the fragment is recreated, the slot is restored from saved state before any key is
		// built.
		if (savedInstanceState != null) slot = savedInstanceState.getInt("slot");
		Context ctx = getActivity();
		screen = getPreferenceManager().createPreferenceScreen(ctx);
		setPreferenceScreen(screen);
		add(new EditTextPreference(ctx), "gear_set_name", R.string.gear_name);
		add(new EditTextPreference(ctx), "default_bcd_model", R.string.gear_bcd_model);
		add(new EditTextPreference(ctx), "default_bcd_type", R.string.gear_bcd_type);
		add(new EditTextPreference(ctx), "default_suit_brand", R.string.gear_suit_brand);
		add(list(ctx, R.array.gear_suit_type_entries, R.array.gear_suit_type_values), "default_suit_type", R.string.gear_suit_type);
		add(list(ctx, R.array.gear_suit_form_entries, R.array.gear_suit_form_values), "default_suit_form", R.string.gear_suit_form);
		add(new NumberPreference(ctx, 1), "default_suit_thickness", R.string.gear_suit_thickness);
		ListPreference tank = new ListPreference(ctx);
		String[] tanks = new String[TankType.getAll().size()];
		// Entries and stored values are both the tank type names, so the name itself is what gets
		// saved.
		for (int i = 0; i < tanks.length; i++) tanks[i] = TankType.getAll().get(i).name.toString();
		tank.setEntries(tanks);
		tank.setEntryValues(tanks);
		add(tank, "default_tank_type", R.string.gear_tank_type);
		add(new NumberPreference(ctx, 1), "default_tank_airmix", R.string.gear_tank_airmix);
		add(new NumberPreference(ctx, 0), "default_tank_endpressure", R.string.gear_tank_endpressure);
		add(new NumberPreference(ctx, 10), "default_weights", R.string.gear_weights);

		// Not a slot key: the one default set's number, or -1 for none.
		CheckBoxPreference isDefault = new CheckBoxPreference(ctx);
		isDefault.setPersistent(false);
		isDefault.setTitle(R.string.gear_default);
		// The initial tick comes from what loadGearSet reports for this slot.
		isDefault.setChecked(DiveLogPreferences.loadGearSet(ctx, slot).defaultGearSet);
		// The result of commit decides whether the tick changes; unticking writes -1.
		isDefault.setOnPreferenceChangeListener((pref, value) -> PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit().putInt("default_gear_set", (Boolean) value ? slot : -1).commit());
		screen.addPreference(isDefault);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("slot", slot);
	}

	private void add(Preference pref, String baseKey, int title) {
		pref.setKey(DiveLogPreferences.slotKey(baseKey, slot));
		pref.setTitle(title);
		if (pref instanceof EditTextPreference) ((EditTextPreference) pref).setDialogTitle(title);
		screen.addPreference(pref);
	}

	private static ListPreference list(Context ctx, int entries, int values) {
		ListPreference pref = new ListPreference(ctx);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		return pref;
	}

	/** Stored as a float (scale 0) or as an int of the entered value times scale. */
	private static class NumberPreference extends EditTextPreference {
		private final int scale;

		NumberPreference(Context ctx, int scale) {
			super(ctx);
			this.scale = scale;
			getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		@Override
		protected boolean persistString(String value) {
			float v;
			try {
				v = Float.parseFloat(value);
			} catch (NumberFormatException | NullPointerException e) {
				return false;
			}
			// For example, scale 10 with "4.5" stores 45, and scale 1 with "12.6" stores 13. Text
			// that is not a number stores nothing, and the method returns false.
			return scale == 0 ? persistFloat(v) : persistInt(Math.round(v * scale));
		}

		@Override
		protected String getPersistedString(String defaultValue) {
			// With no stored value the default text is returned. Otherwise the stored number is
			// turned back into text, so 45 at scale 10 reads as "4.5".
			if (!shouldPersist() || !getSharedPreferences().contains(getKey())) return defaultValue;
			if (scale == 0) return Float.toString(getPersistedFloat(0));
			return scale == 1 ? Integer.toString(getPersistedInt(0)) : Float.toString(getPersistedInt(0) / (float) scale);
		}
	}
}
