/*
 * Receives the outcome of a share: a warning, a failure message or success.
 */
package com.galrelin.common.divelog.sharing;

/**
 * Told how a share of a log went.
 */
public interface ShareCallback {
	void onShareWarning(String error);

	void onShareFailed(String error);

	void onShareSucceeded();
}
