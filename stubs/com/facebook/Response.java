// Stand-in for the Facebook SDK 3 Response (sign-in service).
package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Response of a Graph API request: the stand-in's requests never
 * reach a server, so it only says whether the request found a signed-in account.
 */
public class Response {

	private final String mError;

	Response(String error) {
		mError = error;
	}

	/**
	 * Null when the request was answered, otherwise why it was not.
	 */
	public String getError() {
		// The SDK returns a FacebookRequestError here, not a String.
		return mError;
	}
}
