/*
 * Callback that receives one downloaded database Point.
 */
package pl.pelvovik.interfaces;

import pl.pelvovik.database.Point;

public interface OnPointDownloaded {
	void onPointDownloaded(Point point);
}
