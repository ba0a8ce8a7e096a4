/*
 * Initializes app-wide singletons once per process, before any screen runs: both Bluetooth links,
 * the log registry, the shared dive-log sort field and site settings, and a share action. The
 * links start first, so from then on their getInstance calls return an instance whenever the phone
 * has Bluetooth.
 */
package com.galrelin.common.bluebuddyapp;

import android.app.Application;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddyapp.log.LogRegistry;
import com.galrelin.common.divelog.DiveLogHolder;
import com.galrelin.common.divelog.data.DiveLogSortField;
import com.galrelin.common.divelog.sharing.ActionRegistry;
import com.galrelin.common.divelog.sharing.SummaryShareProvider;
import com.galrelin.common.divesite.data.DiveSiteSettings;

public class BlueBuddyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DeviceLink.init(this);
		BlueBuddyCommunicationManager.init(this);
		LogRegistry.getInstance().open(this);
		DiveLogHolder.sortField = new DiveLogSortField();
		// The sort field is created before sync runs on it with this context.
		DiveLogHolder.sortField.sync(this);
		DiveLogHolder.siteSettings = new DiveSiteSettings();
		ActionRegistry.getInstance().addAction(new SummaryShareProvider());
	}
}
