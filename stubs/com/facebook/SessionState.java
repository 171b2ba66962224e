// Stand-in for the Facebook SDK 3 SessionState (sign-in service).
package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 SessionState: the life cycle of a sign-in session.
 */
public enum SessionState {
	CREATED,
	OPENING,
	/**
	 * The SDK also has CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
	 */
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
