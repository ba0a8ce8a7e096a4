/*
 * LicenseInfo subtype held in DiveLogHolder.license and cached under LicenseCache's DivePal key;
 * it can be copied from any LicenseInfo or built from a validity flag.
 */
package com.galrelin.common.license.level;

import com.galrelin.common.license.LicenseInfo;

public class DiveLicense extends LicenseInfo {

	public DiveLicense() { }

	public DiveLicense( LicenseInfo license ) {
		access = license.access;
		expiration = license.expiration;
		validated = license.validated;
	}
	
	public DiveLicense( boolean value ) {
		super(value);
	}
}
