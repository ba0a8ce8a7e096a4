/*
 * verifyLicense recomputes the expected keys from the lower-cased user name plus one level digit
 * via SHA-1, and compares them to the given key ignoring case. It tries levels 1, 2 and 3, then 0.
 * getDeviceUuid builds an identifier from the Android ID and, when permission allows, the
 * telephony device id. md5Hex and bytesToHex hex-encode bytes in lower and upper case;
 * LicenseCache uses md5Hex for its fingerprints.
 */
package com.galrelin.common.license;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galrelin.common.util.PermissionUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility class for verifying license data.
 *
 */
public class LicenseValidator
{
	/**
	 * Validate license for an email address or name. Returns access level, or -1 for invalid
	 * @param userName
	 * @param targetLicense 
	 * @return
	 */
	public static LicenseInfo verifyLicense( String userName, String targetLicense )
	{
		LicenseInfo info = new LicenseInfo();
		// Null input yields access -1 instead of an exception, so callers such as LicenseCache can
		// pass unchecked values.
		if ((userName == null) || (targetLicense == null)) {
			info.access = -1;
			info.validated = false;
			return info;
		}
			
		// generate a license key for each access level for the email address.
		// compare each key to the license key the user provided
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch ( NoSuchAlgorithmException e ) {
			info.access = -1;
			info.validated = false;
			return info;
		}
		
		// One buffer holds the name bytes and a trailing level digit; each check below changes
		// only that last byte.
		byte[] bytes = new byte[userName.length() + 1];
		// Lower-casing the name makes the expected key independent of how the name was typed.
		System.arraycopy(userName.toLowerCase().getBytes(), 0, bytes, 0, userName.length());
		bytes[bytes.length - 1] = '1';
		md.update(bytes);
		String license1 = bytesToHex(md.digest());
		
		// SHA-1's 20 bytes become 40 uppercase hex characters, and both sides are uppercased, so
		// the case of the entered key does not matter.
		if ( license1.toUpperCase().equals(targetLicense.toUpperCase()) ) {
			info.access = 1;
			info.validated = true;
			return info;
		}
		
		md.reset();
		bytes[bytes.length - 1] = '2';
		md.update(bytes);
		String license2 = bytesToHex(md.digest());
		
		if ( license2.toUpperCase().equals(targetLicense.toUpperCase()) ) {
			info.access = 2;
			info.validated = true;
			return info;
		}

		md.reset();
		bytes[bytes.length - 1] = '3';
		md.update(bytes);
		String license3 = bytesToHex(md.digest());
		
		if ( license3.toUpperCase().equals(targetLicense.toUpperCase()) ) {
			info.access = 3;
			info.validated = true;
			return info;
		}

		md.reset();
		// Level 0 is checked last, so a key matching an earlier digit always returns 1, 2 or 3
		// first.
		bytes[bytes.length - 1] = '0';
		md.update(bytes);
		String licenseEnterprise = bytesToHex(md.digest());
		
		if ( licenseEnterprise.toUpperCase().equals(targetLicense.toUpperCase()) ) {
			info.access = 0;
			info.validated = true;
			return info;
		}

		// No digit matched, so the result is access -1 and not validated.
		info.access = -1;
		info.validated = false;
		return info;
	}

	/**
	 * Return device UUID
	 * @param context
	 * @return
	 */
	public static String getDeviceUuid( Context context )
	{
	    final TelephonyManager tm;
		String tmDevice, androidId;
		
	    // Concatenating with "" turns a null ID into the text "null", so hashCode below never
	    // fails.
	    androidId = "" + Settings.Secure.getString(context.getContentResolver(), 
                        Settings.Secure.ANDROID_ID); 
	    
	    // with the phone state permission, the telephony device id is used as well
	    if ( PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) ) {
	    	tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	tmDevice = "" + tm.getDeviceId();
	    } else {
	    	// The literal "null" gives the same hash as a device id that came back null, so a
	    	// device without the permission yields the same UUID as one with no telephony id.
	    	tmDevice = "null";
	    }
	    	    
	    // Each 32-bit hashCode is sign-extended to a long for the high and low halves, so the same
	    // inputs always give the same UUID string.
	    UUID deviceUuid = new UUID(tmDevice.hashCode(), androidId.hashCode());
	    return deviceUuid.toString();			
	}
	
	/**
	 * Return MD5 hash of string as a hex string.
	 * 
	 * @param toEncode
	 * @return
	 */
	public static String md5Hex( String toEncode )
	{
		String result = null;

		MessageDigest m;
        try {
			m = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes, so the result matches for the same text on any platform
			// charset.
			byte[] digest = m.digest(toEncode.getBytes("UTF-8"));
			
			result = "";
		    for (byte b : digest) {
		    	// A Byte formats as its unsigned value, so -1 gives "ff"; 16 bytes make 32
		    	// lowercase characters.
		    	result += String.format("%02x", b);
		    }

		} catch ( NoSuchAlgorithmException e ) {
			// result stays null
		} catch ( UnsupportedEncodingException e2 ) {
			// result stays null
		}
          
        return result;        
	}
	
	/**
	 * Convert byte array to hex code representation.
	 * @param bytes
	 * @return
	 */
	public static String bytesToHex( byte[] bytes ) 
	{
		String result = "";
		
		for ( byte b : bytes ) {
			// Uppercase output: {0x0A, -1} gives "0AFF".
			result += String.format("%02X", b);
		}
		
	    return result;
	}
}
