/*
 * Callback that receives the cloud group the user picked from a list.
 */
package com.galrelin.common.dsocloud.listeners;

import com.galrelin.common.dsocloud.api.DsoCloudGroup;

public interface GroupSelectionListener {
	public void onItemSelected(DsoCloudGroup group);
}
