/*
 * Turns a list of groups into a preference screen. Each top-level group becomes a category and
 * each of its children a preference, keyed by the child's id as decimal text. populatePreferences
 * clears the screen first and rebuilds itemsByKey so keys map back to child groups. Subclasses
 * hook in through configurePreference, which is called on each child before it is added.
 */
package com.galrelin.common.dsocloud.fragments;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galrelin.common.dsocloud.api.DsoCloudGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GroupPreferenceFragment extends PreferenceFragment {

	protected Map<String, DsoCloudGroup> itemsByKey;
	
	protected abstract void configurePreference(Preference preference);
	protected void populatePreferences(List<DsoCloudGroup> groups) {
        PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();

        itemsByKey = new HashMap<String,DsoCloudGroup>();

        // Only children go into itemsByKey; if a child id repeats, the map holds the last child
        // put under that key.
        for(DsoCloudGroup g : groups) {
            PreferenceCategory category = new PreferenceCategory(getActivity());
            category.setKey(String.format("%d", g.id));
            category.setTitle(g.name);

            screen.addPreference(category);

            for(DsoCloudGroup c : g.children) {
                Preference preference = new Preference(getActivity());
                preference.setKey(String.format("%d", c.id));
                preference.setTitle(c.name);
                
                configurePreference(preference);

                category.addPreference(preference);

                itemsByKey.put(preference.getKey(), c);
            }
        }
    }
}
