/*
 * Plain mutable result of a license check. The boolean constructor sets access to 1 when the
 * license is valid and to 0 otherwise.
 */
package com.galrelin.common.license;

public class LicenseInfo
{
	/**
	 * Whether the license is valid
	 */
	public boolean validated;

	/**
	 * Expiration time
	 */
	public long expiration;

	/**
	 * Access level for user
	 */
	public int access;

	/**
	 * Default constructor
	 */
	public LicenseInfo()
	{
		validated = false;
		access = 0;
	}

	/**
	 * Helper constructor
	 *
	 * @param value
	 */
	public LicenseInfo( boolean value )
	{
		validated = value;
		access = validated ? 1 : 0;
	}
};
