/*
 * Checks the license code under Robolectric, which provides the Context and default
 * SharedPreferences. Refused input must give an unvalidated result with access -1. The cache must
 * remove all its entries on clear, and level codes must convert both ways.
 */
package com.galrelin.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.galrelin.common.license.cache.CachedLicense;
import com.galrelin.common.license.level.DiveLicense;
import com.galrelin.common.license.level.LicenseLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
    /**
     * The key the test expects LicenseCache to store under, with ".Dcc" and ".DivePal" added for
     * its other entries.
     */
    private static final String KEY = "com.galrelin.common.security.LicenseCache";

    private static void assertRefused(LicenseInfo info)
    {
        assertFalse(info.validated);
        assertEquals(-1, info.access);
    }

    @Test
    public void validatorRefusesWrongKeyAndMissingUser()
    {
        // An exception here fails the test just as an accepted key would, so empty and null input
        // must be refused without throwing.
        assertRefused(LicenseValidator.verifyLicense("diver@example.com", "0123456789ABCDEF0123456789ABCDEF01234567"));
        assertRefused(LicenseValidator.verifyLicense("diver@example.com", ""));
        assertRefused(LicenseValidator.verifyLicense(null, "0123456789ABCDEF0123456789ABCDEF01234567"));
        assertRefused(LicenseValidator.verifyLicense("diver@example.com", null));
        // md5Hex gives lowercase digits and bytesToHex uppercase. Bytes count as unsigned, so -1
        // becomes FF, and 0 keeps its leading zero as 00.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LicenseValidator.md5Hex("abc"));
        assertEquals("00FF7F", LicenseValidator.bytesToHex(new byte[] { 0, -1, 127 }));
    }

    @Test
    public void cacheStoresNothingUnvalidatedAndClears()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The info is built as validated, yet a key string that is no license must leave both
        // entries unwritten.
        LicenseCache.saveCache(ctx, "not-a-key", "diver@example.com", new DiveLicense(true), new CachedLicense(new LicenseInfo(true)));
        assertFalse(prefs.contains(KEY));
        assertFalse(prefs.contains(KEY + ".Dcc"));

        // commit writes at once, so the stale entries surely exist before clearCache runs.
        prefs.edit().putString(KEY, "stale").putString(KEY + ".Dcc", "{}").putString(KEY + ".DivePal", "{}").commit();
        LicenseCache.clearCache(ctx);
        assertFalse(prefs.contains(KEY));
        assertFalse(prefs.contains(KEY + ".Dcc"));
        assertFalse(prefs.contains(KEY + ".DivePal"));
    }

    @Test
    public void levelCodes()
    {
        for (LicenseLevel level : LicenseLevel.values())
            assertEquals(level, LicenseLevel.fromCode(LicenseLevel.toCode(level)));
        assertEquals(-2, LicenseLevel.toCode(LicenseLevel.Expired));
        assertEquals(3, LicenseLevel.toCode(LicenseLevel.Tech));
        assertEquals(LicenseLevel.None, LicenseLevel.fromCode(7));
        assertEquals("Advanced", LicenseLevel.Full.toString());
        assertEquals("Nitrox", LicenseLevel.Nitrox.toString());
    }
}
