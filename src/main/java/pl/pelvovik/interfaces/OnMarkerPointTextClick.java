/*
 * Click callback for a MarkerPointText that returns a boolean to its caller.
 */
package pl.pelvovik.interfaces;

import org.osmdroid.views.MapView;

import pl.pelvovik.utils.MarkerPointText;

public interface OnMarkerPointTextClick {
	boolean onMarkerPointTextClick(MarkerPointText marker, MapView mapView);
}
