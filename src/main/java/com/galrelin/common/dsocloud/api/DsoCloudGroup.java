/*
 * One node of the organisation and group tree parsed from the server; its child list is empty by
 * default.
 */
package com.galrelin.common.dsocloud.api;

import java.util.ArrayList;
import java.util.List;

/**
 * An organisation or group of the DSO cloud; children are its groups.
 */
public class DsoCloudGroup {
	public int id;
	public String name;
	public List<DsoCloudGroup> children = new ArrayList<DsoCloudGroup>();
}
