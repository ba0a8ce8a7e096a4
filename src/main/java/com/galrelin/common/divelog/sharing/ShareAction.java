/*
 * Base of one share operation: setContext and setCallback come first, then share runs with both
 * and reports its outcome to the callback.
 */
package com.galrelin.common.divelog.sharing;

import android.content.Context;

import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * One way of sharing a log; reports to its callback.
 */
public abstract class ShareAction {
	protected ShareCallback callback;
	protected Context context;

	public void setCallback(ShareCallback callback) {
		this.callback = callback;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public abstract void share(DiveLogHeader log);
}
