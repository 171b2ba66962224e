package pl.pelvovik.interfaces;

import pl.pelvovik.models.Routes;

/**
 * Callback that receives Routes, plus a flag for whether they were asked for after a new route
 * was saved.
 */
public interface OnRoutesDownloaded {
	void onRoutesDownloaded(Routes routes, Boolean isNewRoute);
}
