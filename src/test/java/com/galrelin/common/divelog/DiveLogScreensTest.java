/*
 * Exercises the dive log screens under Robolectric by building a DiveLogHeader with log() and
 * publishing it through the static DiveLogCompoundActivity.sharedLog before any activity starts.
 * Each test then drives tabs, menu items, back presses and pause/resume or save/restore cycles.
 * The activities pick up the shared log when they are created, so a test that needs a different
 * log assigns sharedLog first and only then calls setupActivity. Fragment switches are committed
 * asynchronously, so content() flushes pending transactions before looking up the fragment shown
 * in R.id.content. Saving is checked through the file divelogs/<logId>.xml in the app's files
 * directory.
 */
package com.galrelin.common.divelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.activities.DiveDetailsActivity;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.DivePlanActivity;
import com.galrelin.common.divelog.activities.DiveProfileGraphActivity;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.fragments.DiveLogInfoFragment;
import com.galrelin.common.divelog.fragments.DiveProfileFragment;
import com.galrelin.common.divelog.fragments.DiveSiteFragment;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiveLogScreensTest {
	/**
	 * The log last handed to the activities; tests reassign it together with sharedLog so that
	 * later checks of its details and id look at the same object the activity edited.
	 */
	private DiveLogHeader log;

	/**
	 * Builds a local log whose profile has `samples` points spaced 60 apart on x, with depth
	 * alternating 0 and 12. For example, 3 samples give (0,0), (60,12), (120,0). Max depth is set
	 * to 12 even when there are no samples. A null site leaves the user data without a site, which
	 * is what makes the location tab open the site search.
	 */
	private static DiveLogHeader log(int samples, String site) {
		DiveLogHeader h = new DiveLogHeader(DiveLogHeader.StorageType.Local);
		DiveLogProfile p = new DiveLogProfile();
		List<PointF> points = new ArrayList<>();
		for (int i = 0; i < samples; i++) points.add(new PointF(i * 60, i % 2 * 12));
		p.setDepthProfile(points);
		p.setMaxDepth(12);
		h.setProfile(p);
		DiveLogUserData d = new DiveLogUserData();
		d.setTitle("Reef");
		d.setDiveNumber(7);
		d.setSite(site == null ? null : new DiveSite(site, 9.5f, 1f));
		h.setUserData(d);
		return h;
	}

	@Before
	public void setUp() {
		// The default log has three samples and no site.
		log = log(3, null);
		// This must be set before any activity is built, because the activities take the log at
		// creation.
		DiveLogCompoundActivity.sharedLog = log;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Without executePendingTransactions, a fragment switched in by a click or selectTab may not
	 * be attached yet, and the lookup could return the previous one.
	 */
	private static Object content(Activity a) {
		a.getFragmentManager().executePendingTransactions();
		return a.getFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void hostedAloneTheFragmentsShowTheSharedLog() {
		assertEquals("Reef", text(Robolectric.setupActivity(DiveDetailsActivity.class), R.id.details_title));
		Activity graph = Robolectric.setupActivity(DiveProfileGraphActivity.class);
		// The standalone graph activity places the profile fragment directly in
		// android.R.id.content rather than in R.id.content. Its first child summarises the sample
		// count and max depth, which is "3 samples, max depth 12.0" for the default log.
		DiveProfileFragment f = (DiveProfileFragment) graph.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(((TextView) ((ViewGroup) f.getView()).getChildAt(0)).getText().toString().startsWith("3 samples, max depth 12.0"));
	}

	@Test
	public void tabsBackAndTheSavedTab() {
		// Keeping the controller lets the test pause, resume and save state for this same instance
		// later.
		ActivityController<DiveLogCompoundActivity> c = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup();
		DiveLogCompoundActivity a = c.get();
		assertEquals("Reef", text(a, R.id.details_title));
		// Clicking the details screen's profile button switches to tab 1, the profile fragment.
		a.findViewById(R.id.details_profile).performClick();
		assertTrue(content(a) instanceof DiveProfileFragment);
		assertEquals(1, a.getSelectedTab());

		// the location tab of a log without a site opens the site search
		a.selectTab(2);
		assertTrue(content(a) instanceof DiveSiteFragment);
		// The search is started for a result, so the chosen site comes back through the activity's
		// result handling.
		Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DiveSiteSearchActivity.class.getName(), search.getComponent().getClassName());
		// coming back to the screen keeps its tab
		c.pause().resume();
		assertTrue(content(a) instanceof DiveSiteFragment);

		// The state saved from the first instance is fed to a fresh activity, which must come back
		// on tab 2.
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		DiveLogCompoundActivity restored = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup(saved).get();
		assertEquals(2, restored.getSelectedTab());

		// The first back press on a non-first tab returns to tab 0 without finishing. Only a back
		// press on tab 0 finishes the activity.
		restored.onBackPressed();
		assertEquals(0, restored.getSelectedTab());
		assertFalse(restored.isFinishing());
		restored.onBackPressed();
		assertTrue(restored.isFinishing());
	}

	@Test
	public void aProfileOfOneSampleOpensEditingAndTheEditToggleSaves() {
		DiveLogCompoundActivity.sharedLog = log = log(1, null);
		// With a one-sample profile, tab 1 shows the info fragment instead of the profile.
		DiveLogCompoundActivity a = Robolectric.setupActivity(DiveLogCompoundActivity.class);
		a.selectTab(1);
		assertTrue(content(a) instanceof DiveLogInfoFragment);
		// An empty log with a null profile takes the same fallback.
		DiveLogCompoundActivity.sharedLog = log = log(0, null);
		log.setProfile(null);
		a = Robolectric.setupActivity(DiveLogCompoundActivity.class);
		a.selectTab(1);
		assertTrue(content(a) instanceof DiveLogInfoFragment);
		// Toggling edit on the info fragment already saves the log to divelogs/<logId>.xml.
		shadowOf(a).clickMenuItem(R.id.menuitem_edit);
		assertTrue(new File(a.getFilesDir(), "divelogs/" + log.getLogId() + ".xml").exists());

		DiveLogCompoundActivity.sharedLog = log = log(3, null);
		ActivityController<DiveLogCompoundActivity> c = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup();
		a = c.get();
		a.selectTab(1);
		// With three samples, toggling edit on the profile tab swaps in the info fragment for
		// editing.
		shadowOf(a).clickMenuItem(R.id.menuitem_edit);
		assertTrue(content(a) instanceof DiveLogInfoFragment);
		((EditText) a.findViewById(R.id.info_title)).setText("Wall");
		// leaving for another screen and coming back keeps edit mode
		c.pause().resume();
		// The second toggle leaves edit mode. It returns to the profile, writes the typed title
		// into the same header object and saves the file.
		shadowOf(a).clickMenuItem(R.id.menuitem_edit);
		assertTrue(content(a) instanceof DiveProfileFragment);
		File saved = new File(a.getFilesDir(), "divelogs/" + log.getLogId() + ".xml");
		assertTrue(saved.exists());
		assertEquals("Wall", log.getDetails().getTitle());
	}

	@Test
	public void siteSearchSetsTheSiteAndRemovalClearsIt() {
		// Stores a log that has a site, so the search screen has a site to find by name.
		DiveLogHolder.sortField.saveLog(RuntimeEnvironment.getApplication(), log(2, "Blue Hole"));
		Activity search = Robolectric.setupActivity(DiveSiteSearchActivity.class);
		((EditText) search.findViewById(R.id.site_search_name)).setText(" Blue Hole ");
		search.findViewById(R.id.site_search_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent result = shadowOf(search).getResultIntent();
		// The site is returned as a parcelable extra under this key. Its air pressure of 9.5
		// matches the value given in log(), which shows the stored site was found.
		DiveSite site = result.getParcelableExtra("com.galrelin.common.divelog.activities.log");
		assertEquals(9.5f, site.getAirPressure(), 0);

		DiveLogCompoundActivity a = Robolectric.setupActivity(DiveLogCompoundActivity.class);
		shadowOf(a).clickMenuItem(R.id.menuitem_search_site);
		// Feeding the search's result back to the compound activity sets the site on the shared
		// log.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
		assertEquals("Blue Hole", log.getDetails().getSite().getName());
		a.selectTab(2);
		assertTrue(content(a) instanceof DiveSiteFragment);
		// Once the log has a site, selecting the location tab starts no search.
		assertNull(shadowOf(a).getNextStartedActivity());

		// Removing the site clears it and sends the screen back to tab 0.
		shadowOf(a).clickMenuItem(R.id.menuitem_remove_site);
		assertNull(log.getDetails().getSite());
		assertEquals(0, a.getSelectedTab());
	}

	@Test
	public void shareMenuUsesTheRegisteredActionAndToasts() throws Exception {
		// visible() is added so that the options menu exists when it is fetched from the shadow.
		DiveLogCompoundActivity a = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().visible().get();
		Menu menu = shadowOf(a).getOptionsMenu();
		Menu share = menu.findItem(R.id.menuitem_share_log).getSubMenu();
		assertEquals("Share summary", share.getItem(0).getTitle().toString());
		// No installed activity resolves a text/plain ACTION_SEND at this point, so sharing only
		// shows the failure toast.
		share.performIdentifierAction(share.getItem(0).getItemId(), 0);
		assertEquals("Sharing failed: no app can share text", ShadowToast.getTextOfLatestToast());

		// Registers an activity that handles a text/plain SEND with the default category, so the
		// next share resolves.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);
		share.performIdentifierAction(share.getItem(0).getItemId(), 0);
		assertEquals("Log shared", ShadowToast.getTextOfLatestToast());
		// The share is wrapped in a chooser. The inner SEND text begins with the dive number and
		// title from log(): "Dive 7, Reef".
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dive 7, Reef"));
		// Sharing also saves the log file.
		assertTrue(new File(a.getFilesDir(), "divelogs/" + log.getLogId() + ".xml").exists());
	}

	@Test
	public void planNeedsALicenceAndThePlanScreenShowsItsLogs() {
		DiveLogCompoundActivity a = Robolectric.setupActivity(DiveLogCompoundActivity.class);
		// Without the licence, the plan item toasts and starts an ACTION_VIEW upgrade intent
		// instead of opening the plan.
		shadowOf(a).clickMenuItem(R.id.menuitem_plan);
		assertEquals("Planning needs an Advanced licence", ShadowToast.getTextOfLatestToast());
		Intent upgrade = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertEquals("market://details?id=com.galrelin.common.bluebuddyapp", upgrade.getDataString());

		// The plan screen takes its logs from this static array, so it must be filled before the
		// activity starts.
		DivePlanActivity.logs = new DiveLogHeader[] { log };
		Activity plan = Robolectric.setupActivity(DivePlanActivity.class);
		// The plan text is the first child of the scroll container that is the first child of the
		// content root.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) plan.findViewById(android.R.id.content)).getChildAt(0);
		String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
		assertTrue(shown, shown.startsWith("Plan: custom\nMax depth: 10.0 m"));
		// The text ends with the line for the given log, carrying its dive number 7 and max depth
		// 12.0.
		assertTrue(shown, shown.endsWith("Dive 7, -, 12.0 m"));
	}
}
