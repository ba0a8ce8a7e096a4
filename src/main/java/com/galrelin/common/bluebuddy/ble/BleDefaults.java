/*
 * Supplies default values for BLE settings through static methods.
 */
package com.galrelin.common.bluebuddy.ble;

public class BleDefaults {

	/** The passkey dialog shows before connecting unless the user suppressed it. */
	public static boolean defaultConnectionDialogShow() {
		return true;
	}
}
