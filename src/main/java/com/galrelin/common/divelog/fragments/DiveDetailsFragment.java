/*
 * Shows a dive log's title and a one-line summary, and passes taps on the profile and location
 * buttons to the TabSelectionListener the host has set. The log can arrive through setLog before
 * or after the view exists. Both paths call show, which does nothing until view, log and
 * attachment are all present, so whichever comes last fills in the texts.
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
import com.galrelin.common.divelog.log.DiveLogUserData;

/**
 * The log's summary, with buttons asking the host for the profile and location tabs.
 */
public class DiveDetailsFragment extends Fragment {
	public enum DiveDetailsTab { LocationTab, ProfileTab, DetailsTab }

	public interface TabSelectionListener {
		void onTabRequested(DiveDetailsTab tab);
	}

	/**
	 * Null until setLog is called, or until onCreateView falls back to the static
	 * DiveLogCompoundActivity.sharedLog.
	 */
	private DiveLogHeader log;
	private TabSelectionListener listener;
	private View view;

	public void setLog(DiveLogHeader log) {
		this.log = log;
		show();
	}

	public void setTabSelectionListener(TabSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_dive_details, container, false);
		view.findViewById(R.id.details_profile).setOnClickListener(v -> request(DiveDetailsTab.ProfileTab));
		view.findViewById(R.id.details_location).setOnClickListener(v -> request(DiveDetailsTab.LocationTab));
		// Hosted alone, the fragment shows the log handed to the log screens.
		if (log == null) log = DiveLogCompoundActivity.sharedLog;
		show();
		return view;
	}

	/**
	 * Taps that come before a listener is set are dropped.
	 */
	private void request(DiveDetailsTab tab) {
		if (listener != null) listener.onTabRequested(tab);
	}

	private void show() {
		// getString needs the fragment to be attached, so a setLog before that only stores the
		// log.
		if (view == null || log == null || !isAdded()) return;
		DiveLogUserData d = log.getDetails();
		// Without a stored title the heading falls back to the dive number, which is 0 when the
		// log has no user data. In the summary the duration is divided by 60, so 2700 shows as 45,
		// and a missing date, profile or site shows as "-" or 0.
		String title = d != null && d.getTitle() != null ? d.getTitle() : getString(R.string.details_dive_number, log.getLogNumber());
		((TextView) view.findViewById(R.id.details_title)).setText(title);
		((TextView) view.findViewById(R.id.details_text)).setText(getString(R.string.details_text,
				log.getDate() != null ? log.getDate().format("yyyy-MM-dd HH:mm") : "-",
				log.getProfile() != null ? log.getProfile().getMaxDepth() : 0f,
				d != null ? d.getDuration() / 60f : 0f,
				d != null && d.getSite() != null && d.getSite().getName() != null ? d.getSite().getName() : "-"));
	}
}
