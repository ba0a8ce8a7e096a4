/*
 * LicenseInfo subtype that LicenseCache stores as its dive computer record; the copy constructor
 * takes over all three fields.
 */
package com.galrelin.common.license.cache;

import com.galrelin.common.license.LicenseInfo;

public class CachedLicense extends LicenseInfo {

	public CachedLicense() { }

	public CachedLicense( LicenseInfo license ) {
		access = license.access;
		expiration = license.expiration;
		validated = license.validated;
	}
}
