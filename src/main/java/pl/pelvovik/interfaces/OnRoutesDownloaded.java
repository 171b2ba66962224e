package pl.pelvovik.interfaces;

import pl.pelvovik.models.Routes;

/**
 * Callback that receives Routes, plus a flag for whether the first part arrived.
 */
public interface OnRoutesDownloaded {
	void onRoutesDownloaded(Routes routes, Boolean firstPartReceived);
}
