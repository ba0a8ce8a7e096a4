/*
 * License tiers with integer codes. toCode and fromCode are inverse for every level except None:
 * None gives -1, and any unknown code, including -1, maps back to None. toString shows Full as
 * "Advanced".
 */
package com.galrelin.common.license.level;

public enum LicenseLevel {
	None,
	Expired,
	Basic,
	Full,
	Nitrox,
	Tech;
		
	/**
	 * Convert from level to code value
	 * @param level
	 * @return
	 */
	static public int toCode( LicenseLevel level )
	{
		// Expired uses -2 so it stays apart from None's -1.
		if ( level == LicenseLevel.Expired )
			return -2;
		else if ( level == LicenseLevel.Basic )
			return 0;
		else if ( level == LicenseLevel.Full )
			return 1;
		else if ( level == LicenseLevel.Nitrox )
			return 2;
		else if ( level == LicenseLevel.Tech )
			return 3;
		else
			return -1;
	}
	
	/**
	 * Convert from code values to level
	 * @param code
	 * @return
	 */
	static public LicenseLevel fromCode( int code )
	{
		if ( code == -2 )
			return LicenseLevel.Expired;
		else if ( code == 0 )
			return LicenseLevel.Basic;
		else if ( code == 1 )
			return LicenseLevel.Full;
		else if ( code == 2 )
			return LicenseLevel.Nitrox;
		else if ( code == 3 )
			return LicenseLevel.Tech;
		else
			return LicenseLevel.None;
	}
	
	/**
	 * Custom string output, to convert 'Full' to 'Advanced'
	 */
	public String toString()
	{
		// Only the display text changes: name() still returns "Full", and valueOf("Advanced")
		// throws IllegalArgumentException.
		if ( equals(LicenseLevel.Full) )
			return "Advanced";
		else
			return super.toString();
	}
}
