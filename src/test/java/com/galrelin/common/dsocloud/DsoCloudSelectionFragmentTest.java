/*
 * Tests DsoCloudSelectionFragment hosted alone. open() configures a parent id, a filter, a
 * listener that collects picks, and the shared stub service. A parent of -1 lists the
 * organizations, while any other parent lists that organization's groups, fetched asynchronously.
 * The filter matches names case-insensitively, and an empty filter behaves like none. A pick is
 * reported to the listener and the fragment then finishes its activity.
 */
package com.galrelin.common.dsocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galrelin.common.dsocloud.api.DsoCloudGroup;
import com.galrelin.common.dsocloud.fragments.DsoCloudSelectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DsoCloudSelectionFragmentTest extends DsoCloudTestBase {
	private final List<DsoCloudGroup> picked = new ArrayList<>();

	private DsoCloudSelectionFragment open(int parent, String filter) {
		DsoCloudSelectionFragment f = new DsoCloudSelectionFragment();
		f.setParentId(parent);
		f.setFilter(filter);
		f.setSelectionListener(picked::add);
		f.setService(service);
		host(f);
		return f;
	}

	/**
	 * Joins each adapter item's string form followed by ";", so an empty list yields "".
	 */
	private String names(DsoCloudSelectionFragment f) throws InterruptedException {
		await(() -> f.getListAdapter() != null);
		String names = "";
		for(int i = 0; i < f.getListAdapter().getCount(); i++) names += f.getListAdapter().getItem(i) + ";";
		return names;
	}

	@Test
	public void listsFiltersAndPicks() throws Exception {
		assertEquals("Reef Check Volunteers;Marine Science Institute;City Diving Club;", names(open(-1, null)));
		// "club" matches "City Diving Club" regardless of case.
		assertEquals("City Diving Club;", names(open(-1, "club")));
		assertEquals("North Reef Survey;South Reef Survey;Night Dive Team;", names(open(1, "")));
		DsoCloudSelectionFragment f = open(1, "REEF");
		assertEquals("North Reef Survey;South Reef Survey;", names(f));

		Activity a = f.getActivity();
		// Position 1 of the "REEF" list is "South Reef Survey", the group with id 12.
		f.getListView().performItemClick(null, 1, 1);
		assertEquals(12, picked.get(0).id);
		assertTrue(a.isFinishing());
	}

	@Test
	public void serverErrorIsToasted() throws Exception {
		// an error that arrives after the user left the screen is dropped
		leave(open(99, null));
		assertNull(ShadowToast.getTextOfLatestToast());
		// An unknown parent id makes the server return organization_not_found, which is shown as a
		// toast.
		open(99, null);
		await(() -> "organization_not_found".equals(ShadowToast.getTextOfLatestToast()));
	}
}
