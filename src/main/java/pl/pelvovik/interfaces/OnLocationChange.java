/*
 * Callback that is handed an updated android.location.Location value.
 */
package pl.pelvovik.interfaces;

import android.location.Location;

public interface OnLocationChange {
	void onLocationChanged(Location location);
}
