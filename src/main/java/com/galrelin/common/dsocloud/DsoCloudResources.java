/*
 * Gathers the app resource ids that the DSO cloud screens need into nested holder classes, each
 * constant taking its value from R. Code that uses these names, such as the registration activity,
 * refers to the resources through this class rather than through R.
 */
package com.galrelin.common.dsocloud;

import com.galrelin.common.bluebuddyapp.R;

/**
 * The app's resources that the DSO cloud screens use.
 */
public class DsoCloudResources {
	/**
	 * Ids of the XML resources for the request fields and for the loading data.
	 */
	public static class Xml {
		public static final int dso_request_fields = R.xml.dso_request_fields;
		public static final int dso_loading_data = R.xml.dso_loading_data;
	}

	/**
	 * Layout resource id of the default-value submission fragment.
	 */
	public static class Layouts {
		public static final int fragment_submission_default_value = R.layout.fragment_submission_default_value;
	}

	/**
	 * String resource ids; dso_register_title, menu_dso_register and toast_dso_registered give the
	 * registration screen its title, its menu entry and its success toast.
	 */
	public static class Strings {
		public static final int pref_nregister_summary = R.string.pref_nregister_summary;
		public static final int pref_register = R.string.pref_register;
		public static final int pref_register_summary = R.string.pref_register_summary;
		public static final int dlg_warning_force = R.string.dlg_warning_force;
		public static final int dlg_warning_default = R.string.dlg_warning_default;
		public static final int dlg_warning_default_simple = R.string.dlg_warning_default_simple;
		public static final int lbl_default_value_format_lognum = R.string.lbl_default_value_format_lognum;
		public static final int lbl_default_value_message_1 = R.string.lbl_default_value_message_1;
		public static final int lbl_default_value_message_1_simple = R.string.lbl_default_value_message_1_simple;
		public static final int dso_register_title = R.string.dso_register_title;
		public static final int menu_dso_register = R.string.menu_dso_register;
		public static final int toast_dso_registered = R.string.toast_dso_registered;
	}

	/**
	 * View ids from R.id, for finding views inside the DSO layouts.
	 */
	public static class Ids {
		public static final int label_log_number = R.id.label_log_number;
		public static final int label_log_date = R.id.label_log_date;
		public static final int label_device_name = R.id.label_device_name;
		public static final int label_device_uid = R.id.label_device_uid;
		public static final int label_device_user_id = R.id.label_device_user_id;
		public static final int label_missing_field = R.id.label_missing_field;
		public static final int label_message_1 = R.id.label_message_1;
		public static final int layout_log_info = R.id.layout_log_info;
		public static final int button_cancel = R.id.button_cancel;
		public static final int button_skip = R.id.button_skip;
		public static final int button_force = R.id.button_force;
		public static final int button_default = R.id.button_default;
		public static final int edit_default_value_field = R.id.edit_default_value_field;
	}
}
