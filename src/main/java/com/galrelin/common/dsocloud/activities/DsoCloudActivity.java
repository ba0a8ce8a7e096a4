/*
 * Hosts a registration form that sends a device's details to the DSO cloud. Callers set the static
 * logHeader and service before starting it. onCreate prefills the fields fragment from the header.
 * A click on the organisation or group field swaps in a selection fragment, whose pick is written
 * back into the fields fragment. The menu action collects every field into a map for
 * service.register; success closes the activity, and an error code is shown as a toast.
 */
package com.galrelin.common.dsocloud.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.DsoCloudResources;
import com.galrelin.common.dsocloud.api.DsoCloudGroup;
import com.galrelin.common.dsocloud.api.DsoCloudService;
import com.galrelin.common.dsocloud.fragments.DsoCloudRequestFieldsFragment;
import com.galrelin.common.dsocloud.fragments.DsoCloudSelectionFragment;
import com.galrelin.common.dsocloud.listeners.GroupSelectionListener;
import com.galrelin.common.networking.NetworkCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the log's device with an organisation and group of the DSO cloud. The log header and
 * service are passed in the static fields.
 */
public class DsoCloudActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback {
	/**
	 * Static, so it is shared across instances and stays set after the activity finishes; only
	 * onCreate reads it.
	 */
	public static DiveLogHeader logHeader;
	/**
	 * Used both by the selection fragments and by registration, so it must be set before either
	 * runs.
	 */
	public static DsoCloudService service;

	private DsoCloudRequestFieldsFragment fields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(DsoCloudResources.Strings.dso_register_title);
		fields = new DsoCloudRequestFieldsFragment();
		// Without a header the fields start with no values taken from a log.
		if(logHeader != null) fields.loadFromLogHeader(logHeader);
		getFragmentManager().beginTransaction().replace(android.R.id.content, fields).commit();
	}

	/** Opens the organisation list, or the picked organisation's groups, for the clicked field. */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		// The key org_group marks the group field; every other key opens the organisation list.
		final boolean group = "org_group".equals(pref.getKey());
		DsoCloudSelectionFragment selection = new DsoCloudSelectionFragment();
		// Groups are listed under the organisation currently picked in the fields fragment, so an
		// organisation has to be picked first for this list to be meaningful.
		if(group) selection.setParentId(fields.getOrganizationId());
		selection.setSelectionListener(new GroupSelectionListener() {
			@Override
			public void onItemSelected(DsoCloudGroup g) {
				if(group) fields.setGroup(g.id, g.name);
				else fields.setOrganization(g.id, g.name);
			}
		});
		selection.setService(service);
		// Added to the back stack, so Back returns to the fields fragment.
		getFragmentManager().beginTransaction().replace(android.R.id.content, selection).addToBackStack(null).commit();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, DsoCloudResources.Strings.menu_dso_register)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the single item added in onCreateOptionsMenu is handled here.
		if(item.getItemId() != Menu.FIRST) return super.onOptionsItemSelected(item);
		Map<String, Object> f = new HashMap<String, Object>();
		f.put("device_id", fields.getDeviceId());
		f.put("device_name", fields.getDeviceName());
		f.put("device_type", fields.getDeviceTypeId());
		f.put("first_name", fields.getFirstName());
		f.put("last_name", fields.getLastName());
		f.put("email", fields.getEmail());
		f.put("phone", fields.getPhone());
		f.put("note", fields.getNote());
		f.put("organization_id", fields.getOrganizationId());
		f.put("group_id", fields.getGroupId());
		service.register(f, new NetworkCallback<String>() {
			@Override
			public void onError(String errorCode) {
				// The raw error code, such as network_error, is shown as it is.
				Toast.makeText(DsoCloudActivity.this, errorCode, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onResult(String status) {
				Toast.makeText(DsoCloudActivity.this, DsoCloudResources.Strings.toast_dso_registered, Toast.LENGTH_LONG).show();
				finish();
			}
		});
		return true;
	}
}
