/*
 * Receives either an error code or a typed result for one request.
 */
package com.galrelin.common.networking;

/**
 * Result of a network request, delivered on the main thread.
 */
public interface NetworkCallback<T> {
	public void onError(String errorCode);
	public void onResult(T response);
}
