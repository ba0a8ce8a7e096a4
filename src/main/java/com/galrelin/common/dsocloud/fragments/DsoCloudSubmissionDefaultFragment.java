/*
 * Shown when a submission lacks a value. It displays details from the log header and a device id,
 * takes a replacement value typed by the user, and reports the choice to a DefaultValueListener as
 * cancel, skip, force or useDefaultValue. Force and use-default each ask for confirmation in a
 * dialog first, while cancel and skip call the listener at once. Setters may run before or after
 * onCreateView. Each stores its value and calls updateLabels or updateButtons, which do nothing
 * while rootView is null, and onCreateView applies the stored values once the layout is inflated.
 */
package com.galrelin.common.dsocloud.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.DsoCloudResources;
import com.galrelin.common.dsocloud.listeners.DefaultValueListener;
import com.galrelin.common.util.StringUtils;

import java.text.SimpleDateFormat;

public class DsoCloudSubmissionDefaultFragment extends Fragment {
	
	private View rootView;
	private DefaultValueListener listener;
	private DiveLogHeader logHeader;
	private String defaultValue;
	private EditText valueField;
	/**
	 * Starts true, so the force button and the log info block stay hidden unless disableSimpleMode
	 * is called.
	 */
	private boolean simpleMode = true;
	/**
	 * 0 means no hint; only positive ids reach the labels, the input field and the dialog text.
	 */
	private int hintResId;

	/**
	 * Each callback below is dropped while no listener has been set.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(DsoCloudSubmissionDefaultFragment.this.listener != null) {
				DsoCloudSubmissionDefaultFragment.this.listener.cancel();
			}
		}
	};
	private View.OnClickListener skipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(DsoCloudSubmissionDefaultFragment.this.listener != null) {
				DsoCloudSubmissionDefaultFragment.this.listener.skip();
			}
		}
	};
	private View.OnClickListener forceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Force needs an extra confirmation: only the OK button reaches the listener, and
			// cancel just closes the dialog.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DsoCloudSubmissionDefaultFragment.this.getActivity());
			dialogBuilder.setMessage(DsoCloudResources.Strings.dlg_warning_force);
			dialogBuilder.setNegativeButton(android.R.string.cancel, null);
			
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(DsoCloudSubmissionDefaultFragment.this.listener != null) {
						DsoCloudSubmissionDefaultFragment.this.listener.force();
					}
				}
			});
			
			dialogBuilder.show();
		}
	};

    /**
     * Each view and value is checked for null, so this can run with any subset of the setters
     * called; a missing view or value leaves its label unchanged.
     */
    private void updateLabels() {
		if(rootView != null) {
			TextView logNumberLabel = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_log_number);
			TextView logDateLabel = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_log_date);
			TextView deviceNameLabel = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_device_name);
			TextView deviceUidLabel = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_device_uid);
			TextView deviceUserIdLabel = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_device_user_id);
			TextView missingFieldLabel = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_missing_field);

			if(logNumberLabel != null && logHeader != null) {
				// The log number is inserted into a format string resource, which must hold a
				// matching placeholder for it.
				logNumberLabel.setText(String.format( getActivity().getString(DsoCloudResources.Strings.lbl_default_value_format_lognum), logHeader.getLogNumber()) );
			}
			if(logDateLabel != null && logHeader != null) {
				// Formatted with the platform's default date format for the current locale.
				logDateLabel.setText(logHeader.getDate().format(	(SimpleDateFormat)SimpleDateFormat.getDateInstance() ) );
			}
			if(deviceUidLabel != null && defaultValue != null) {
				deviceUidLabel.setText(defaultValue);
			}
			if(deviceNameLabel != null && logHeader != null) {
				deviceNameLabel.setText(logHeader.getValue("bb_device_name"));
			}
			if(deviceUserIdLabel != null && logHeader != null){
				// Shows the diver id when there is one and falls back to the diver name.
				if(StringUtils.isEmpty(logHeader.getValue("sci_diver_id"))){
					deviceUserIdLabel.setText(logHeader.getValue("sci_diver"));
				} else {
					deviceUserIdLabel.setText(logHeader.getValue("sci_diver_id"));
				}

			}
			if(missingFieldLabel != null && hintResId > 0) {
				missingFieldLabel.setText(hintResId);
			}

			// The hint also appears in the input field as placeholder text.
			if(valueField != null && hintResId > 0) {
				valueField.setHint(hintResId);
			}
		}
	}

    public void enableSimpleMode() {
    	this.simpleMode = true;
    	updateButtons();
    }
    
    public void disableSimpleMode() {
    	this.simpleMode = false;
    	updateButtons();
    }
    
    public void setHintResource(int resId) {
    	this.hintResId = resId;
    	updateLabels();
    }
    
    public void setLogHeader(DiveLogHeader header) {
    	this.logHeader = header;
    	updateLabels();
    }

    public void setListener(DefaultValueListener listener) {
    	this.listener = listener;
    }
    

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Read before the dialog opens, so the value confirmed is the text as it was when the
			// button was tapped.
			final String value = valueField.getText().toString();

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DsoCloudSubmissionDefaultFragment.this.getActivity());
			
			// Falls back to a fixed label when no hint resource is set.
			String hintValue = (hintResId > 0) ? getString(hintResId) : "Unknown"; 
			
			// Both messages are format strings that take the typed value and then the hint label;
			// simple mode only changes which resource is used.
			if(simpleMode) dialogBuilder.setMessage(String.format(
					getString(DsoCloudResources.Strings.dlg_warning_default_simple), 
					valueField.getText().toString(),
					hintValue));
			else dialogBuilder.setMessage(String.format(
					getString(DsoCloudResources.Strings.dlg_warning_default), 
					valueField.getText().toString(),
					hintValue));
			
			dialogBuilder.setNegativeButton(android.R.string.cancel, null);
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(DsoCloudSubmissionDefaultFragment.this.listener != null) {
						DsoCloudSubmissionDefaultFragment.this.listener.useDefaultValue(value);
					}
				}
			});

			dialogBuilder.show();
		}
	};

	/**
	 * Switches the force button, the log info block and the first message together. The layout
	 * must contain all three views, since their lookups are used directly.
	 */
	private void updateButtons() {
		if(rootView != null) {
			if(simpleMode) {
				rootView.findViewById(DsoCloudResources.Ids.button_force).setVisibility(View.GONE);
				rootView.findViewById(DsoCloudResources.Ids.layout_log_info).setVisibility(View.GONE);
				TextView label = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_message_1);
				label.setText(DsoCloudResources.Strings.lbl_default_value_message_1_simple);
			} else {
				rootView.findViewById(DsoCloudResources.Ids.button_force).setVisibility(View.VISIBLE);
				rootView.findViewById(DsoCloudResources.Ids.layout_log_info).setVisibility(View.VISIBLE);
				TextView label = (TextView) rootView.findViewById(DsoCloudResources.Ids.label_message_1);
				label.setText(DsoCloudResources.Strings.lbl_default_value_message_1);
			}
		}
	}

	public void setDefaultValue(String defaultValue) {
		// Normalised like getDeviceId, so "AA:BB" is stored and shown as "aabb".
		this.defaultValue = defaultValue.toLowerCase().replace(":", "");
		updateLabels();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(DsoCloudResources.Layouts.fragment_submission_default_value, container, false);
		
		valueField = (EditText) rootView.findViewById(DsoCloudResources.Ids.edit_default_value_field);
		
		// Applies any values that were set before the view existed.
		updateLabels();
		
		View cancelButton = rootView.findViewById(DsoCloudResources.Ids.button_cancel);
		View skipButton = rootView.findViewById(DsoCloudResources.Ids.button_skip);
		View forceButton = rootView.findViewById(DsoCloudResources.Ids.button_force);
		View defaultButton = rootView.findViewById(DsoCloudResources.Ids.button_default);
		
		if(cancelButton != null) cancelButton.setOnClickListener(cancelClickListener);
		if(skipButton != null) skipButton.setOnClickListener(skipClickListener);
		if(forceButton != null) forceButton.setOnClickListener(forceClickListener);
		if(defaultButton != null) defaultButton.setOnClickListener(defaultClickListener);
		
		// Applies the mode that was chosen before the view existed.
		updateButtons();
		
		return rootView;
	}
}
