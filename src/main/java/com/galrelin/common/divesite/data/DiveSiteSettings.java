/*
 * Derives the dive log licence level from the static licence DiveLogHolder holds, and builds the
 * store intent for an upgrade.
 */
package com.galrelin.common.divesite.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrelin.common.divelog.DiveLogHolder;
import com.galrelin.common.license.level.DiveLicense;
import com.galrelin.common.license.level.LicenseLevel;

/**
 * Licence state of the dive log features, read from the validated licence the app holds.
 */
public class DiveSiteSettings {
	/** None without a validated licence, Expired past its expiration time (0 = none). */
	public LicenseLevel getLicenseLevel() {
		DiveLicense license = DiveLogHolder.license;
		if (license == null || !license.validated)
			return LicenseLevel.None;
		// Expiration is compared with System.currentTimeMillis, so it is in epoch milliseconds.
		if (license.expiration > 0 && license.expiration < System.currentTimeMillis())
			return LicenseLevel.Expired;
		// A validated, unexpired licence maps its access code through LicenseLevel.fromCode.
		return LicenseLevel.fromCode(license.access);
	}

	/** Opens the app's store page, naming the licence level wanted. */
	public Intent getUpgradeIntent(Context context, LicenseLevel level) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// The wanted level travels as its code under the extra key license_level.
		intent.putExtra("license_level", LicenseLevel.toCode(level));
		return intent;
	}
}
