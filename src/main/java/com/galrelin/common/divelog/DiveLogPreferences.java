/*
 * Reads and writes the app's default SharedPreferences and turns the short codes and numbers
 * stored there into enums and typed values. Gear sets are stored per numbered slot under keys
 * built by slotKey. loadGearSet assembles a GearSetting from one slot, and getDefaultGearSet
 * chooses the slot saved under "default_gear_set". loadDiveLogQuery turns the dive log's source,
 * sort, owner, type and date preferences into a DiveLogQuery with filters. Map style and source
 * are saved as ints and read back by the matching getters. The plan-dive getters use the inherited
 * PreferenceHelper methods with their own defaults.
 */
package com.galrelin.common.divelog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.comm.DiveLogQuery.Direction;
import com.galrelin.common.divelog.comm.DiveLogQuery.FilterKey;
import com.galrelin.common.divelog.comm.DiveLogQuery.SortKey;
import com.galrelin.common.divelog.comm.DiveLogQuery.Source;
import com.galrelin.common.divelog.log.DiveLogUserData.SuitForm;
import com.galrelin.common.divelog.log.DiveLogUserData.SuitType;
import com.galrelin.common.util.PreferenceHelper;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.simulation.tank.TankType;

/**
 * Helper class to load settings from preferences.
 */
public class DiveLogPreferences extends PreferenceHelper
{
	/**
	 * Load gear settings from preference store
	 * @param context
	 * @return
	 */
	public static GearSetting loadGearSet( Context context, int slot )
	{
		// GearSetting is a non-static inner class, so it needs an enclosing instance; this
		// throwaway helper supplies it for helper.new GearSetting().
		DiveLogPreferences helper = new DiveLogPreferences();
		
		GearSetting settings = helper.new GearSetting();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Text fields of a slot that was never saved stay null, so callers must handle a null
		// name, model, type or brand.
		settings.gearSetName = prefs.getString(slotKey("gear_set_name", slot),  null);
		settings.bcdModel = prefs.getString(slotKey("default_bcd_model", slot), null);
		settings.bcdType = prefs.getString(slotKey("default_bcd_type", slot), null);
		settings.suitBrand = prefs.getString(slotKey("default_suit_brand", slot), null);

		// Stored as an int (default 3) and widened to float.
		settings.suitThickness = prefs.getInt(slotKey("default_suit_thickness", slot), 3);
		// Stored as a whole percentage; dividing by 100f keeps float division, so the default 21
		// becomes 0.21f rather than the integer result 0.
		settings.airMix = prefs.getInt(slotKey("default_tank_airmix", slot), 21) / 100f;
		settings.endPressure = prefs.getFloat(slotKey("default_tank_endpressure", slot), 0f);
		// Stored in tenths: a stored 75 becomes 7.5f, and the default 0 becomes 0f.
		settings.weights = prefs.getInt(slotKey("default_weights", slot), 0) / 10f;
		// Compares against the saved default slot. When no default is saved, that value is -1, so
		// a call for slot -1 (as getDefaultGearSet makes) also sets this flag to true.
		settings.defaultGearSet = (prefs.getInt("default_gear_set", -1) == slot);

		// The default "n" gives SuitType.None; a code that matches none of the branches leaves
		// suitType at null.
		String suitType = prefs.getString(slotKey("default_suit_type", slot), "n");
		if ( suitType == null )
			settings.suitType = null;
		else if ( suitType.equals("n") )
			settings.suitType = SuitType.None;
		else if ( suitType.equals("w") )
			settings.suitType = SuitType.Wetsuit;
		else if ( suitType.equals("d") )
			settings.suitType = SuitType.Drysuit;
		
		// The default "o" gives SuitForm.UserDefined; an unknown code leaves suitForm null.
		String suitForm = prefs.getString(slotKey("default_suit_form", slot),  "o");
		if ( suitForm == null )
			settings.suitForm = null;
		else if ( suitForm.equals("fb") )
			settings.suitForm = SuitForm.FullBody;
		else if ( suitForm.equals("lj") )
			settings.suitForm = SuitForm.LongJohns;
		else if ( suitForm.equals("tp") )
			settings.suitForm = SuitForm.TwoPiece;
		else if ( suitForm.equals("s") )
			settings.suitForm = SuitForm.Shorty;
		else if ( suitForm.equals("o") )
			settings.suitForm = SuitForm.UserDefined;
		
		// Linear search by the string form of each TankType name; if no type matches the stored
		// name, tankType stays null.
		String tankTypeName = prefs.getString(slotKey("default_tank_type", slot), "AL80");

		for ( TankType tankType : TankType.getAll() ) {
			if ( tankType.name.toString().equals(tankTypeName) ) {
				settings.tankType = tankType;
				break;
			}
		}
		
		return settings;
	}
	
	/**
	 * Load Dive Log query settings from preference store
	 * @param context
	 * @return
	 */
	public static DiveLogQuery loadDiveLogQuery( Context context )
	{
		// Each preference below has a fallback, so an empty store still yields a query: local
		// source, sorted by date descending, own logs only.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
   		DiveLogQuery query = new DiveLogQuery();
   		
		String source = prefs.getString("pref_divelog_filter_source", "local");
		String sortField = prefs.getString("pref_divelog_sort_orderby", "date");
		String sortDirection = prefs.getString("pref_divelog_sort_direction", "desc");
		String owner = prefs.getString("pref_divelog_filter_owner", "mine");
		String divePalFilter = prefs.getString("pref_divelog_filter_type", "hide_noprofile,imported,manual,plan,virtual,web");
		String dateStart = prefs.getString("pref_divelog_filter_date_after", null);
		String dateEnd = prefs.getString("pref_divelog_filter_date_before", null);

		// An unknown sort or direction code leaves that field as DiveLogQuery's constructor set
		// it.
		if ( sortField.equals("date") )
			query.sortField = SortKey.Date;
		else if ( sortField.equals("name") )
			query.sortField = SortKey.Name;	
		else if ( sortField.equals("owner") )
			query.sortField = SortKey.Owner;
		else if ( sortField.equals("type") )
			query.sortField = SortKey.Type;
		else if ( sortField.equals("location") )
			query.sortField = SortKey.Location;

		if ( sortDirection.equals("asc") )
			query.sortDirection = Direction.Ascending;
		else if ( sortDirection.equals("desc") )
			query.sortDirection = Direction.Descending;
		
		// Must run before the source block: the Cloud branch forces mineOnly to false afterwards,
		// and reversing the order would undo that override.
		query.mineOnly = owner.equals("mine");
		
		// The stored code "divepal" maps to Source.Cloud; any other unknown code leaves the source
		// as constructed.
		if ( source.equals("all") ) {
			query.source = Source.All;
		} else if ( source.equals("local") ) {
			query.source = Source.Local;
		} else if ( source.equals("divepal") ) {
			query.source = Source.Cloud;
			query.mineOnly = false;
		}
		
		// The owner "mine" adds no filter and relies on mineOnly. The owner "user" reads the name
		// from a separate key, which is an empty string when unset.
		if ( owner.equals("friends") ) {
			query.addFilter(FilterKey.FriendsLogs, null);
		} else if ( owner.equals("all") ) {
			query.addFilter(FilterKey.AllLogs, null);
		} else if ( owner.equals("user") ) {
			String ownerName = prefs.getString("pref_divelog_filter_owner_name", "");
			query.addFilter(FilterKey.UserLogs, ownerName);
		}

		// "hide_noprofile" adds only the ProfilesOnly filter and no type filter. Otherwise a
		// single type code maps to a LogType value string. Any other stored value, including a
		// comma-joined list, adds nothing.
		if ( divePalFilter.equals("hide_noprofile") ) {
			query.addFilter(FilterKey.ProfilesOnly, null);
		} else {
			String divePalType = null;
			if ( divePalFilter.equals("imported") )
				divePalType = "4";
			else if ( divePalFilter.equals("manual") )
				divePalType = "3";
			else if ( divePalFilter.equals("plan") )
				divePalType = "2";
			else if ( divePalFilter.equals("virtual") )
				divePalType = "1";
			else if ( divePalFilter.equals("web") )
				divePalType = "0";

			if ( divePalType != null )
				query.addFilter(FilterKey.LogType, divePalType);
		}
		
		// A date bound is added only when StringUtils.isEmpty rejects it, and the stored text is
		// passed through without parsing.
		if ( !StringUtils.isEmpty(dateStart) )
			query.addFilter(FilterKey.DateStart, dateStart);
		if ( !StringUtils.isEmpty(dateEnd) ) 
			query.addFilter(FilterKey.DateEnd, dateEnd);
		
		return query; 
	}
	
	/**
	 * Class for storing data about gear sets
	 */
	public class GearSetting
	{
		public String gearSetName;
		public String bcdModel;
		public String bcdType;
		public String suitBrand;
		public float suitThickness;
		/**
		 * Units follow loadGearSet: airMix is a fraction such as 0.21, and weights are already
		 * divided by ten.
		 */
		public float airMix;
		public float endPressure;
		public SuitType suitType;
		public SuitForm suitForm;
		public TankType tankType;
		public float weights;
		
		/* True if this is the default gear set */
		public boolean defaultGearSet;
	}

	/**
	 * Return preference key for a given gear set
	 * @param baseKey
	 * @param slot
	 * @return
	 */
	public static String slotKey( String baseKey, int slot )
	{
		// A plain key gets a prefix: ("default_weights", 2) gives "slot_2_default_weights". An
		// already prefixed key keeps the text from the first underscore after index 5, so
		// ("slot_1_default_weights", 3) gives "slot_3_default_weights". A prefixed key with no
		// later underscore makes substring(-1) throw.
		if ( baseKey.startsWith("slot_") )
			return "slot_" + slot + baseKey.substring(baseKey.indexOf('_', 5));
		else
			return "slot_" + slot + "_" + baseKey;
	}
	
	// Save preference values
	
	public static void saveMapStyle( int mapStyle, Context context ) {
		// commit() writes synchronously and its boolean result is ignored here.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("map_style", mapStyle);
		editor.commit();
	}
	
	public static void saveMapSource( DiveSiteSearchActivity.MapSource source, Context context ) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Stores the ordinal, so reordering MapSource constants changes what saved values mean;
		// getMapSource checks the range when reading.
		editor.putInt("map_source", source.ordinal());
		editor.commit();
	}
	
	// Load preference values
	
	/**
	 * Return FALSE if the intent names a preference key whose value is "i" or which isn't set,
	 * otherwise TRUE.
	 * @param context
	 * @param intent
	 * @param setting
	 * @return
	 */
	public static boolean isExtraEnabled( Context context, Intent intent, String setting ) {
		// Without the extra the answer is true. With it, the extra's string value is itself used
		// as a preference key, and only that preference's value decides.
		if ( intent.hasExtra(setting) ) {
			String extra = intent.getStringExtra(setting);
			String enabledStatus = PreferenceManager.getDefaultSharedPreferences(context).getString(extra, "i");
			
			if ( enabledStatus.equals("i") )
				return false;
		}
		return true;
	}
	
	/**
	 * Return conservatism setting used by DiveLog
	 * @param context
	 * @return
	 */
	public static int getDiveLogConservatism( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as an int, unlike the string codes used for the user and plan conservatism.
		return prefs.getInt("pref_divelog_conservatism", 0);
	}

	/**
	 * Return conversatism used by user
	 * @param context
	 * @return 0=Medium, 1=High, 2=Low
	 */
	public static int getUserConservatism( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Code mapping: "l" gives 2, "m" gives 0, "c" gives 1; any other stored code gives -1,
		// which the javadoc does not list.
		String conservatism = prefs.getString("user_conservatism", "m");
		if ( conservatism.equals("l") ) {
			return 2;
		} else if ( conservatism.equals("m") ) {
			return 0;
		} else if ( conservatism.equals("c") ) {
			return 1;
		} else 
			return -1;
	}
	
	/**
	 * Return default gear settings.
	 * @param context
	 * @return
	 */
	public static GearSetting getDefaultGearSet( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no saved default this passes -1, so keys like "slot_-1_gear_set_name" are read, and
		// a fresh store yields all the fallbacks in loadGearSet.
		return loadGearSet( context, prefs.getInt("default_gear_set", -1) );
	}

	/**
	 * Convenience helper method. If TRUE, simulation computer should be shown.
	 * @param context
	 * @return
	 */
	public static boolean isSimulationComputerAvailable( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("simulation_computer_avail", true);
	}
	
	/**
	 * Return default simulation computer
	 * @param context
	 * @return
	 */
	public static String getSimulationComputer( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("simulation_computer_to_show", "dn_basic_mobile");
	}
	
	// Plan dive settings
	
	/**
	 * Return setting for plan dive surface interval
	 * @param context
	 * @return
	 */
	public static int getPlanSurfaceInterval( Context context ) {
		// Minutes are not enforced here; the value is whatever int was stored, default 60.
		return getIntPreference(context, "plan_setting_surface_interval", 60);
	}
	
	/**
	 * Return gas mix for plan dive
	 * @param context
	 * @return
	 */
	public static int getPlanGasMix( Context context ) {
		return getIntPreference(context, "plan_setting_gas_mix", 21);
	}
	
	/**
	 * Return conservatism level value return 0=Medium, 1=High, 2=Low
	 * @param context
	 * @return 0=Medium, 1=High, 2=Low
	 */
	public static int getPlanConservatismLevel( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String userValue = prefs.getString("user_conservatism", "m");  // value not set, use from mobile application settings

		// The plan key wins when present. The mapping and the -1 result for unknown codes match
		// getUserConservatism.
		String conservatism = prefs.getString("plan_setting_conservatism", userValue);
		if ( conservatism.equals("l") ) {
			return 2;
		} else if ( conservatism.equals("m") ) {
			return 0;
		} else if ( conservatism.equals("c") ) {
			return 1;
		} else 
			return -1;		
	}
	
	/**
	 * Return string for conservatism level
	 * @param context
	 * @return
	 */
	public static String getPlanConservatismCode( Context context ) {
		// Unlike getPlanConservatismLevel, an unset plan key yields "m" here, not the user's code,
		// so the two can disagree while the plan key is unset.
		return getStringPreference(context, "plan_setting_conservatism", "m");
	}
	
	/**
	 * Return plan dive plan type
	 * @param context
	 * @return
	 */
	public static String getPlanType( Context context ) {
		return getStringPreference(context, "plan_setting_plan_type", "custom");
	}

	/**
	 * Return max depth setting for plan dive
	 * @param context
	 * @return
	 */
	public static float getPlanMaxDepth( Context context ) {
		return getFloatPreference(context, "plan_setting_max_depth", 10f);
	}
	
	/**
	 * Return max time setting for plan dive
	 * @param context
	 * @return
	 */
	public static int getPlanMaxTime( Context context ) {
		return getIntPreference(context, "plan_setting_max_time", 45);
	}

	// Map settings
	
	/**
	 * Return map source setting.
	 * @param context
	 * @return
	 */
	public static DiveSiteSearchActivity.MapSource getMapSource( Context context ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to Local's ordinal when nothing has been saved.
		int value = prefs.getInt("map_source", DiveSiteSearchActivity.MapSource.Local.ordinal());
		
		DiveSiteSearchActivity.MapSource[] values = DiveSiteSearchActivity.MapSource.values();
		
		// An ordinal outside the current enum, for example after constants were removed, falls
		// back to Local instead of throwing.
		if ( value < 0 || value >= values.length )
			return DiveSiteSearchActivity.MapSource.Local;
		else
			return values[value];
	}
	
	/**
	 * Return map style setting
	 * @param context
	 * @return
	 */
	public static int getMapStyle( Context context ) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("map_style", 0);
	}
}
