/*
 * Lets the user edit a log's title and dive number in two text fields, and writes every edit back
 * into the log's user data. show fills the fields from the log and store reads them back. One
 * shared watcher calls store after each change, and the showing flag stops the text set by show
 * from being written straight back.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;

/**
 * Edits the log's title and dive number; every change goes straight into the log's user data.
 */
public class DiveLogInfoFragment extends Fragment {
	private DiveLogHeader log;
	private EditText title;
	private EditText number;
	/**
	 * True only while show is setting the fields' text.
	 */
	private boolean showing;

	public void setLog(DiveLogHeader log) {
		this.log = log;
		show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dive_log_info, container, false);
		title = view.findViewById(R.id.info_title);
		number = view.findViewById(R.id.info_dive_number);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher is on both fields, so each keystroke in either one stores both the
				// title and the number.
				store();
			}
		};
		title.addTextChangedListener(watcher);
		number.addTextChangedListener(watcher);
		if (log == null) log = DiveLogCompoundActivity.sharedLog;
		show();
		return view;
	}

	private void show() {
		// title stays null until onCreateView, so a setLog before that only stores the log.
		if (title == null || log == null) return;
		DiveLogUserData d = log.getDetails();
		showing = true;
		title.setText(d != null ? d.getTitle() : null);
		// With no user data both fields are set empty.
		number.setText(d != null ? Integer.toString(d.getDiveNumber()) : null);
		showing = false;
	}

	private void store() {
		if (showing || log == null) return;
		DiveLogUserData d = log.getDetails();
		// The first edit on a log without user data creates that data and attaches it to the log.
		if (d == null) {
			d = new DiveLogUserData();
			log.setUserData(d);
		}
		// An emptied field stores an empty string as the title, not null.
		d.setTitle(title.getText().toString());
		try {
			d.setDiveNumber(Integer.parseInt(number.getText().toString()));
		} catch (NumberFormatException e) {
			// an unfinished number keeps the stored one
		}
	}
}
