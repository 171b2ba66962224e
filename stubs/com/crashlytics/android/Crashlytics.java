// Stand-in for Crashlytics 1.x (crash reporting service).
package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics 1.x crash reporting service: start(Context) only records that
 * reporting was started; no report is collected or sent.
 */
public final class Crashlytics {

	private static volatile boolean sStarted;

	private Crashlytics() {
	}

	public static void start(Context context) {
		// The context argument is ignored here.
		sStarted = true;
	}

	public static boolean isStarted() {
		return sStarted;
	}
}
