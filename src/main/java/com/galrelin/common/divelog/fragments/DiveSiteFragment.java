/*
 * Shows one dive site's name, air pressure and water density as a single padded text, or a "no
 * site" text when there is none. A site can be pushed in with setDiveSite, and it is read again
 * from the log's user data whenever the view is created.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;

/**
 * The log's dive site: name, air pressure and water density.
 */
public class DiveSiteFragment extends Fragment {
	private DiveLogHeader log;
	private DiveSite site;
	private TextView view;

	/**
	 * Only stores the log; nothing is shown until onCreateView or setDiveSite runs.
	 */
	public void setLog(DiveLogHeader log) {
		this.log = log;
	}

	public void setDiveSite(DiveSite site) {
		this.site = site;
		show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new TextView(getActivity());
		// 16 dp converted to pixels for this screen's density.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		if (log == null) log = DiveLogCompoundActivity.sharedLog;
		// the log's site may have changed while no view was shown
		if (log != null && log.getDetails() != null) site = log.getDetails().getSite();
		show();
		return view;
	}

	private void show() {
		if (view == null || !isAdded()) return;
		view.setText(site == null ? getString(R.string.site_none) : getString(R.string.site_text,
				site.getName() != null ? site.getName() : "-", site.getAirPressure(), site.getWaterDensity()));
	}
}
