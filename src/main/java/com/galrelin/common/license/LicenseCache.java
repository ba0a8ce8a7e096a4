/*
 * Keeps a verified license key and two license records in static fields, and mirrors them in
 * default SharedPreferences under three keys. saveCache verifies the key for the user before
 * storing anything, and serializes each record as JSON carrying an MD5 fingerprint of its fields
 * plus the key. loadCache reads the key back, verifies it again for the given user, and only then
 * parses the stored records; parseStored returns null for any record whose fingerprint no longer
 * matches. clearCache empties memory and storage together.
 */
package com.galrelin.common.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrelin.common.license.cache.CachedLicense;
import com.galrelin.common.license.level.DiveLicense;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseCache {

	/**
	 * Load cache state
	 */
	public static void loadCache( Context context, String username )
	{
		Log.d("LicenseCache", "load");
		
		// Reset first, so a failed verification or a missing entry leaves the records null rather
		// than holding values from an earlier load.
		cachedLicense = null;
		cachedDiveLicense = null;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
   	
		// load the cached code
		cachedKey = pref.getString(DIVECOMPUTER_CACHE, null);

		// verify
		LicenseInfo info = new LicenseInfo(false);
		// With either value missing, info stays the unvalidated LicenseInfo(false) and no records
		// are read.
		if ((cachedKey != null) && (username != null))
			info = LicenseValidator.verifyLicense(username, cachedKey);

		// if verify successful, can load dive computer and divepal info from other keys
		if ( info.validated ) {
			
			String divePalStore = pref.getString(DIVEPAL_CACHE, null);
			String dccStore = pref.getString(DIVECOMPUTER_INFO_CACHE, null);
			if ( divePalStore != null )
				cachedDiveLicense =  new DiveLicense(parseStored(divePalStore, cachedKey));
			if ( dccStore != null )
				cachedLicense = new CachedLicense(parseStored(dccStore, cachedKey));
		}
			
		loaded = true;
	}

	/**
	 * Update cached license value 
	 */
	public static void saveCache( Context context, String key, String username, DiveLicense divePal, CachedLicense license )
	{
		Log.d("LicenseCache", "setCache");

		// An invalid key returns before memory or storage is touched, so it never replaces the
		// existing cache.
		LicenseInfo info = LicenseValidator.verifyLicense(username, key);
		if ( !info.validated )
			return;

		cachedKey = key;
		cachedLicense = license;
		cachedDiveLicense = divePal;

		String dccStore = null;
		String divePalStore = null;
		
		// A null record leaves its store string null, and putString with null removes that
		// preference, so saving without a record deletes the one saved before.
		if ( cachedDiveLicense != null )
			divePalStore = convertToStore(cachedDiveLicense, cachedKey);
		if ( cachedLicense != null )
			dccStore = convertToStore(cachedLicense, cachedKey);
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(DIVECOMPUTER_CACHE, key);
		editor.putString(DIVECOMPUTER_INFO_CACHE, dccStore);
		editor.putString(DIVEPAL_CACHE, divePalStore);
       		
		editor.commit();
	}
	
	/**
	 * Clear all data in cache
	 */
	public static void clearCache( Context context )
	{
		Log.d("LicenseCache", "clearCache");

		cachedKey = null;
		cachedLicense = null;
		cachedDiveLicense = null;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

       	// Null values remove all three keys; loadCache then finds no key and loads nothing.
       	editor.putString(DIVECOMPUTER_CACHE, null);
       	editor.putString(DIVECOMPUTER_INFO_CACHE, null);
		editor.putString(DIVEPAL_CACHE, null);
       		
		editor.commit();
	}
	
	/**
	 * Convert license to a string that can be stored in the shared preferences
	 * @param license License object
	 * @param key Key text
	 * @return
	 */
	private static String convertToStore( LicenseInfo license, String key )
	{
		Log.d("LicenseCache", "convertToStore");

        JSONObject obj = new JSONObject();
        String fingerprint = null;
		try {
			// The fingerprint covers the JSON text of these three fields before "fingerprint" is
			// added, with ":" and the key appended. parseStored rebuilds the same fields in the
			// same order so that its text matches.
			obj.put("access", license.access);
			obj.put("expiration", license.expiration);
			obj.put("validated", license.validated);
			String fingerprintSource = obj.toString() + ":" + key;
			fingerprint = LicenseValidator.md5Hex(fingerprintSource);
			obj.put("fingerprint", fingerprint);
		} catch ( JSONException e ) {
			return null;
		}

        return obj.toString();
	}
	
	/**
	 * Convert stored license
	 * @param license
	 * @param key
	 * @return
	 */
	private static LicenseInfo parseStored( String license, String key )
	{
		Log.d("LicenseCache", "convertFromStore");

        JSONObject json;
        try {
			json = new JSONObject(license);
			
			// extract values
			boolean validated = json.getBoolean("validated");
			// A missing or mistyped field throws JSONException, and the method returns null.
			long expiration = json.getLong("expiration");
			int access = json.getInt("access");
			String fingerprint = json.getString("fingerprint");
			
			// compare fingerprint
			JSONObject fingerprintObj = new JSONObject();
	        fingerprintObj.put("access", access);
	        fingerprintObj.put("expiration", expiration);
	        fingerprintObj.put("validated", validated);
			String fingerprintSource = fingerprintObj.toString() + ":" + key;
			String fingerprintCompare = LicenseValidator.md5Hex(fingerprintSource);
			
			// md5Hex returns null when MD5 is unavailable, and that case is treated like a
			// mismatch.
			if ( fingerprintCompare != null ) {
				if ( fingerprintCompare.equals(fingerprint) ) {
					LicenseInfo info = new LicenseInfo(validated);
					info.expiration = expiration;
					info.access = access;
					
					return info;
				}
			}

        } catch ( JSONException e ) {
    		return null;
        }
		
		// Reached when the fingerprint differs, for example after a stored field was edited or the
		// key changed.
		return null;
	}
	
	/* Preferences key for caching of key */
	private static final String DIVECOMPUTER_CACHE = "com.galrelin.common.security.LicenseCache";
	
	/* Preferences key for current cached value */
	private static final String DIVECOMPUTER_INFO_CACHE = "com.galrelin.common.security.LicenseCache.Dcc";
	
	/* Preferences key for divepal key */
	private static final String DIVEPAL_CACHE = "com.galrelin.common.security.LicenseCache.DivePal";
	
	/**
	 * Set only by loadCache; nothing shown here reads it.
	 */
	private static boolean loaded = false;
	/**
	 * The key accepted by saveCache or loaded by loadCache; it is also appended to every
	 * fingerprint source, so records stored under one key fail to verify under another.
	 */
	private static String cachedKey;
	private static CachedLicense cachedLicense;
	private static DiveLicense cachedDiveLicense;
}
