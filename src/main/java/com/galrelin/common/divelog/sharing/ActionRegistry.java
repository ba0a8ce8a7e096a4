/*
 * Holds one process-wide list of share menu entries; providers are added through the shared
 * instance and read back in the order they were added.
 */
package com.galrelin.common.divelog.sharing;

import java.util.ArrayList;
import java.util.List;

/**
 * The share actions the app offers for a log.
 */
public class ActionRegistry {
	private static final ActionRegistry instance = new ActionRegistry();

	private final List<MenuActionProvider> actions = new ArrayList<>();

	public static ActionRegistry getInstance() {
		return instance;
	}

	public void addAction(MenuActionProvider action) {
		actions.add(action);
	}

	/**
	 * Returns the registry's own list, so a caller's changes to it change the registry too.
	 */
	public List<MenuActionProvider> getActions() {
		return actions;
	}
}
