/*
 * Re-exports resource ids of the app's R class, grouped in nested classes named like R's own
 * (anim, xml, string, id, menu). The dive log code therefore reads AppResources.string.x where it
 * would read R.string.x. Each field holds the id of the R field of the same name. A resource the
 * dive log code needs must get a field here before it can be used this way.
 */
package com.galrelin.common.divelog;

import com.galrelin.common.bluebuddyapp.R;

/**
 * The app's resources as the dive log library uses them.
 */
public final class AppResources {
	public static final class anim {
		public static final int activity_transition_slide_down_out = R.anim.activity_transition_slide_down_out;
		public static final int activity_transition_slide_up_in = R.anim.activity_transition_slide_up_in;
		public static final int activity_transition_static = R.anim.activity_transition_static;
	}

	public static final class xml {
		public static final int pref_filter_options = R.xml.pref_filter_options;
	}

	/**
	 * Strings for the list's filter and order choices and for tabs and toasts; these are ids only,
	 * and the text lives in the string resources.
	 */
	public static final class string {
		/**
		 * The four owner names line up with DiveLogQuery.FilterKey's AllLogs, FriendsLogs, MyLogs
		 * and UserLogs.
		 */
		public static final int array_filter_log_owners_all = R.string.array_filter_log_owners_all;
		public static final int array_filter_log_owners_friend = R.string.array_filter_log_owners_friend;
		public static final int array_filter_log_owners_me = R.string.array_filter_log_owners_me;
		public static final int array_filter_log_owners_user = R.string.array_filter_log_owners_user;
		public static final int array_filter_log_types_all = R.string.array_filter_log_types_all;
		public static final int array_filter_log_types_all_hideprof = R.string.array_filter_log_types_all_hideprof;
		public static final int array_filter_log_types_imported = R.string.array_filter_log_types_imported;
		public static final int array_filter_log_types_manual = R.string.array_filter_log_types_manual;
		public static final int array_filter_log_types_plan = R.string.array_filter_log_types_plan;
		public static final int array_filter_log_types_virtual = R.string.array_filter_log_types_virtual;
		public static final int array_filter_log_types_web = R.string.array_filter_log_types_web;
		/**
		 * The five array_order_by names line up with DiveLogQuery.SortKey, and the two
		 * array_order_method names with its Direction.
		 */
		public static final int array_order_by_date = R.string.array_order_by_date;
		public static final int array_order_by_loc = R.string.array_order_by_loc;
		public static final int array_order_by_name = R.string.array_order_by_name;
		public static final int array_order_by_owner = R.string.array_order_by_owner;
		public static final int array_order_by_type = R.string.array_order_by_type;
		public static final int array_order_method_asc = R.string.array_order_method_asc;
		public static final int array_order_method_desc = R.string.array_order_method_desc;
		public static final int pref_filter_date_any = R.string.pref_filter_date_any;
		public static final int pref_filter_log_types_some = R.string.pref_filter_log_types_some;
		public static final int tab_location = R.string.tab_location;
		public static final int tab_view_log = R.string.tab_view_log;
		public static final int tab_view_profile = R.string.tab_view_profile;
		public static final int toast_error_insufficient_license_analysis = R.string.toast_error_insufficient_license_analysis;
		public static final int toast_share_failed = R.string.toast_share_failed;
		public static final int toast_share_success = R.string.toast_share_success;
		public static final int toast_share_warning = R.string.toast_share_warning;
	}

	public static final class id {
		public static final int content = R.id.content;
		public static final int menuitem_edit = R.id.menuitem_edit;
		public static final int menuitem_plan = R.id.menuitem_plan;
		public static final int menuitem_remove_site = R.id.menuitem_remove_site;
		public static final int menuitem_search_site = R.id.menuitem_search_site;
		public static final int menuitem_share_log = R.id.menuitem_share_log;
	}

	public static final class menu {
		public static final int menu_log = R.menu.menu_log;
		public static final int menu_share_log = R.menu.menu_share_log;
	}
}
