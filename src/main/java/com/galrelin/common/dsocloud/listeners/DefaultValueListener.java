/*
 * Callbacks for the choice made on the missing-value screen: use a typed value, cancel, skip or
 * force.
 */
package com.galrelin.common.dsocloud.listeners;

public interface DefaultValueListener {
	public void useDefaultValue(String value);
	public void cancel();
	public void skip();
	public void force();
}
