// Stand-in for Google Analytics (Play services) HitBuilders (analytics service).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: each builds the parameter map of one hit, with
 * the real parameter keys ("&t" hit type, "&ea" event action, "&el" event label).
 */
public class HitBuilders {

	public static class ScreenViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {

		private String mAction;
		private String mLabel;

		public EventBuilder setAction(String action) {
			mAction = action;
			return this;
		}

		public EventBuilder setLabel(String label) {
			mLabel = label;
			return this;
		}

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "event");
			if (mAction != null) {
				hit.put("&ea", mAction);
			}
			if (mLabel != null) {
				hit.put("&el", mLabel);
			}
			return hit;
		}
	}
}
