// Stand-in for Google Analytics (Play services) Tracker (analytics service).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker: keeps the current screen name and every hit it is
 * sent (nothing leaves the device). Each kept hit also carries the screen name under "&cd", as
 * the real tracker adds it.
 */
public class Tracker {

	private final String mTrackingId;
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public synchronized void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public synchronized String getScreenName() {
		return mScreenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null && !hit.containsKey("&cd")) {
			hit.put("&cd", mScreenName);
		}
		mHits.add(Collections.unmodifiableMap(hit));
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
