// Stand-in for the Facebook SDK 3 SessionLoginBehavior (sign-in service).
package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 SessionLoginBehavior: how a sign-in may be done. The stand-in
 * signs in the same way for each value.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SSO_ONLY,
	SUPPRESS_SSO
}
