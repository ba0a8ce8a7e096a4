/*
 * Tests the submission screen that lists the groups a device is registered in. It shows one
 * PreferenceCategory per organization, keyed by organization id and titled with its name, holding
 * a preference per group keyed by group id. A device with no groups, or one registered to an
 * organization alone, instead gets an act_register preference. That preference hands the service
 * and header to DsoCloudActivity's static fields and starts it. A network failure is toasted and
 * finishes the host activity, except when it arrives after the fragment was removed.
 */
package com.galrelin.common.dsocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceCategory;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.activities.DsoCloudActivity;
import com.galrelin.common.dsocloud.api.DsoCloudGroup;
import com.galrelin.common.dsocloud.fragments.DsoCloudSubmissionGroupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DsoCloudSubmissionGroupFragmentTest extends DsoCloudTestBase {
	private final List<DsoCloudGroup> picked = new ArrayList<>();
	/**
	 * The same header instance is given to every fragment, so assertSame can prove it was
	 * forwarded unchanged.
	 */
	private final DiveLogHeader header = header("AA:BB:CC", "Ann");

	private DsoCloudSubmissionGroupFragment open(String uid) {
		DsoCloudSubmissionGroupFragment f = new DsoCloudSubmissionGroupFragment();
		f.setDeviceUid(uid);
		f.setLogHeader(header);
		f.setSelectionListener(picked::add);
		f.setService(service);
		host(f);
		return f;
	}

	@Test
	public void listsRegisteredGroups() throws Exception {
		// Registers two groups of organization 1 so its category holds two entries.
		register("aabbcc", 1, 11);
		register("aabbcc", 1, 13);
		DsoCloudSubmissionGroupFragment f = open("aabbcc");
		// The preferences are built when the reply arrives, so the test waits for the last group's
		// key.
		await(() -> f.findPreference("13") != null);
		PreferenceCategory org = (PreferenceCategory) f.findPreference("1");
		assertEquals("Reef Check Volunteers", org.getTitle());
		assertEquals(2, org.getPreferenceCount());
		// Entry 1 of the category is group 13, "Night Dive Team", which reaches the selection
		// listener.
		org.getPreference(1).performClick(f.getPreferenceScreen());
		assertEquals("Night Dive Team", picked.get(0).name);
	}

	@Test
	public void promptsRegistrationOrToastsError() throws Exception {
		// A group id of 0 registers the device with the organization alone, which still leads to
		// the registration prompt.
		register("ddeeff", 3, 0);
		for(String uid : new String[] { "aabbcc", "ddeeff" }) {
			DsoCloudSubmissionGroupFragment f = open(uid);
			await(() -> f.findPreference("act_register") != null);
			assertSame(service, DsoCloudActivity.service);
			assertSame(header, DsoCloudActivity.logHeader);
			f.findPreference("act_register").performClick(f.getPreferenceScreen());
			assertEquals(DsoCloudActivity.class.getName(), shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
		}
		// With the server stopped, the following requests fail with network_error.
		server.stop();
		leave(open("aabbcc"));
		assertNull(ShadowToast.getTextOfLatestToast());
		Activity a = open("aabbcc").getActivity();
		await(() -> "network_error".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
	}
}
