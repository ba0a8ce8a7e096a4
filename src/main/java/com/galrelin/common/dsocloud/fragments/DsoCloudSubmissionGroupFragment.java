/*
 * Lists the cloud groups a device belongs to, with each group as a category and its children as
 * entries that can be tapped. onCreate shows a loading placeholder. The fetch runs with the device
 * uid once a service and a uid are set and the fragment is added. A non-empty result is built by
 * populatePreferences. An empty result or an unregistered device replaces the list with a prompt
 * that opens DsoCloudActivity. Call setDeviceUid before setService, since only setService triggers
 * a fetch.
 */
package com.galrelin.common.dsocloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.widget.Toast;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.DsoCloudResources;
import com.galrelin.common.dsocloud.activities.DsoCloudActivity;
import com.galrelin.common.dsocloud.api.DsoCloudGroup;
import com.galrelin.common.dsocloud.api.DsoCloudService;
import com.galrelin.common.dsocloud.listeners.GroupSelectionListener;
import com.galrelin.common.networking.NetworkCallback;

import java.util.HashMap;
import java.util.List;

public class DsoCloudSubmissionGroupFragment extends GroupPreferenceFragment {
	private GroupSelectionListener selectionListener;
    private DsoCloudService service;
    private String deviceUid;
    private DiveLogHeader logHeader;

    private NetworkCallback<List<DsoCloudGroup>> callback = new NetworkCallback<List<DsoCloudGroup>>() {
        @Override
        public void onError(String errorCode) {
            // "device_not_registered" and an empty result both lead to the prompt. Any other error
            // is toasted and the screen is closed through back. Nothing is shown once the user left.
            if(getActivity() == null) return;
            if(errorCode.equals("device_not_registered")) showRegistrationPrompt();
            else {
                Toast toast = Toast.makeText(getActivity(), errorCode, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onResult(List<DsoCloudGroup> response) {
            if(getActivity() == null) return;
            if(response.size() > 0) populatePreferences(response);
            else showRegistrationPrompt();
        }
    };

    /**
     * Runs from setService and onCreate; the call that finds a service, a uid and an attached
     * fragment all present starts the fetch.
     */
    private void loadGroups() {
        if(service == null) return;
        if(deviceUid == null) return;
        if(!isAdded()) return;

        service.fetchDeviceGroups(deviceUid, callback);
    }

    public void setService(DsoCloudService service) {
        this.service = service;
        loadGroups();
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public void setLogHeader(DiveLogHeader logHeader) {
        this.logHeader = logHeader;
    }

    public void setSelectionListener(GroupSelectionListener listener) {
        this.selectionListener = listener;
    }

    private void showRegistrationPrompt() {
        PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();

        // Reset together with the screen so no groups from an earlier list stay mapped.
        itemsByKey = new HashMap<String,DsoCloudGroup>();

        Preference notRegisteredPreference = new Preference(getActivity());
        Preference registerPreference = new Preference(getActivity());

        notRegisteredPreference.setKey("act_not_registered");
        notRegisteredPreference.setSummary(DsoCloudResources.Strings.pref_nregister_summary);
        registerPreference.setKey("act_register");
        registerPreference.setTitle(DsoCloudResources.Strings.pref_register);
        registerPreference.setSummary(DsoCloudResources.Strings.pref_register_summary);

        // Tapping the register entry starts DsoCloudActivity through this intent.
        registerPreference.setIntent(new Intent(getActivity(), DsoCloudActivity.class));

        screen.addPreference(notRegisteredPreference);
        screen.addPreference(registerPreference);

        // The header and service are handed to DsoCloudActivity through its static fields, set
        // here before the user can tap the entry.
        DsoCloudActivity.logHeader = logHeader;
        DsoCloudActivity.service = service;
    }

    @Override
    protected void configurePreference(Preference preference) {
        // populatePreferences calls this for each child entry, so every group row gets the click
        // listener.
        preference.setOnPreferenceClickListener(clickListener);
    }
    
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(selectionListener != null) {
                // The key is the child's id as text, as stored by populatePreferences.
                selectionListener.onItemSelected(itemsByKey.get(preference.getKey()));
            }
            // Returning false lets the preference's default click handling continue.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A loading placeholder that stays until the callback replaces the screen's contents.
        addPreferencesFromResource(DsoCloudResources.Xml.dso_loading_data);
        loadGroups();
    }
}
