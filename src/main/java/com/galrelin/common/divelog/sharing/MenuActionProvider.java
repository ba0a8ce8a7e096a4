/*
 * Describes one share menu entry, pairing the ShareAction that runs with how the entry is
 * labelled.
 */
package com.galrelin.common.divelog.sharing;

import android.graphics.drawable.Drawable;

import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * A share menu entry: its action and either resource ids or a title and icon.
 */
public abstract class MenuActionProvider {
	public ShareAction shareAction;
	public int titleRes;
	public int iconRes;
	public CharSequence title;
	public Drawable icon;

	/**
	 * Decides whether the entry is offered for the given log.
	 */
	public abstract boolean supports(DiveLogHeader log);
}
