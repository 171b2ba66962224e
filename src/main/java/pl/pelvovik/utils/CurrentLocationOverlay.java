/*
 * Draws the device location on an osmdroid map with a bitmap from the app's resources in place of
 * the default location marker.
 */
package pl.pelvovik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

import pl.pelvovik.view.R;

public class CurrentLocationOverlay extends MyLocationOverlay {

	private Bitmap marker;
	/**
	 * Reused on every draw. toPixels writes the projected screen point into it.
	 */
	private Point currentPoint = new Point();

	public CurrentLocationOverlay(Context context, MapView map) {
		super(context, map);
		
		marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.your_localization);
	}

	@Override
    protected void drawMyLocation(Canvas canvas,  MapView mapView, Location myLocation) {
	    mapView.getProjection()
	        .toPixels(new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude()), currentPoint);
	    // The bitmap's top-left corner is drawn 80 px left of and 40 px above the projected
	    // location point.
	    canvas.drawBitmap(marker, currentPoint.x - 80, currentPoint.y - 40, null);
    }
	
}
