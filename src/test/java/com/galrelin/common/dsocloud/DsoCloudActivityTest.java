/*
 * Drives device registration through DsoCloudActivity against the stub server from
 * DsoCloudTestBase. The static logHeader and service fields are set before the activity starts,
 * and its first fragment is the request-fields preference screen. Clicking a selection preference
 * there pushes a DsoCloudSelectionFragment onto the back stack. pick() opens such a list, waits
 * for the server reply, clicks an entry and pops back so the fields screen shows the choice.
 * Submitting through Menu.FIRST is rejected until an organization is chosen, and succeeds once
 * organization, group and email are filled.
 */
package com.galrelin.common.dsocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.view.Menu;

import com.galrelin.common.dsocloud.activities.DsoCloudActivity;
import com.galrelin.common.dsocloud.api.DsoCloudGroup;
import com.galrelin.common.dsocloud.fragments.DsoCloudRequestFieldsFragment;
import com.galrelin.common.dsocloud.fragments.DsoCloudSelectionFragment;
import com.galrelin.common.networking.NetworkCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DsoCloudActivityTest extends DsoCloudTestBase {
	private DsoCloudActivity activity;
	private DsoCloudRequestFieldsFragment fields;

	private Object top() {
		return activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void pick(String key, int position) throws InterruptedException {
		fields.onPreferenceTreeClick(fields.getPreferenceScreen(), fields.findPreference(key));
		activity.getFragmentManager().executePendingTransactions();
		// After the pending transaction runs, the selection fragment is the one occupying
		// android.R.id.content.
		DsoCloudSelectionFragment s = (DsoCloudSelectionFragment) top();
		// The adapter stays null until the server reply has been delivered, so the click must wait
		// for it.
		await(() -> s.getListAdapter() != null);
		s.getListView().performItemClick(null, position, position);
		// Robolectric's onBackPressed only finishes
		activity.getFragmentManager().popBackStackImmediate();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void registersDeviceWithPickedGroup() throws Exception {
		DsoCloudActivity.logHeader = header("AA:BB:CC", "Ann Lee Smith");
		DsoCloudActivity.service = service;
		activity = Robolectric.setupActivity(DsoCloudActivity.class);
		fields = (DsoCloudRequestFieldsFragment) top();
		// The device name comes from the header's bb_device_name property.
		assertEquals("DCbuddy 7", fields.findPreference("device_name").getSummary());
		// The diver name's first word fills the first-name field, which is disabled. Everything
		// after the first space becomes the last name.
		assertFalse(fields.findPreference("device_name_first").isEnabled());
		assertEquals("Lee Smith", fields.findPreference("device_name_last").getSummary());

		// Submitting before an organization is picked produces the invalid_organization toast.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		await(() -> "invalid_organization".equals(ShadowToast.getTextOfLatestToast()));

		// Position 1 selects the second organization of the top-level list, and its name becomes
		// the preference summary.
		pick("org_organization", 1);
		assertEquals("Marine Science Institute", fields.findPreference("org_organization").getSummary());
		pick("org_group", 1);
		assertEquals("Coral Spawning Watch", fields.findPreference("org_group").getSummary());
		((EditTextPreference) fields.findPreference("personal_email")).setText("ann@example.org");

		shadowOf(activity).clickMenuItem(Menu.FIRST);
		await(() -> "Device registered".equals(ShadowToast.getTextOfLatestToast()));
		// The server files the registration under the device id lowercased with colons removed:
		// "AA:BB:CC" becomes "aabbcc".
		JSONObject sent = server.getRegistrations("aabbcc").get(0);
		assertEquals("Ann", sent.getString("first_name"));
		assertEquals("Lee Smith", sent.getString("last_name"));
		assertEquals("ann@example.org", sent.getString("email"));
		assertEquals(4, sent.getInt("device_type"));

		// After registering, fetching the device's groups returns the picked group (id 22) nested
		// under its organization (id 2).
		List<DsoCloudGroup> groups = (List<DsoCloudGroup>) call((NetworkCallback<List<DsoCloudGroup>> cb) -> service.fetchDeviceGroups("aabbcc", cb));
		assertEquals(2, groups.get(0).id);
		assertEquals(22, groups.get(0).children.get(0).id);
	}
}
