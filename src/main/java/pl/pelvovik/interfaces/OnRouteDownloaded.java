/*
 * Callback that receives one downloaded database Route.
 */
package pl.pelvovik.interfaces;

import pl.pelvovik.database.Route;

public interface OnRouteDownloaded {
	void onRouteDownloaded(Route route);
}
