// Stand-in for Google Analytics (Play services) GoogleAnalytics (analytics service).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics (Play services) entry point: one instance per process that
 * hands out Trackers keeping what they are sent in memory.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
