// Stand-in for the osmbonuspack Marker (map overlay library on osmdroid).
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for the osmbonuspack Marker, on osmdroid 4.3's Overlay: an icon drawn at a map
 * position with its anchor point (fractions of the icon size, default centre-bottom) on that
 * position. A tap inside the drawn icon centres the map on the marker. Title, snippet and sub
 * description are only kept; there are no info windows.
 */
public class Marker extends Overlay {

	protected GeoPoint mPosition;
	/**
	 * Null until setIcon, so a marker without one is neither drawn nor tappable here; the real
	 * Marker starts with a default icon.
	 */
	protected Drawable mIcon;
	protected float mAnchorU = 0.5f;
	protected float mAnchorV = 1.0f;
	protected String mTitle;
	protected String mSnippet;
	protected String mSubDescription;
	protected Object mInfoWindow;
	/** Screen position of the marker, updated by draw and hitTest. */
	protected Point mPositionPixels = new Point();

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public GeoPoint getPosition() {
		return mPosition;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	/**
	 * Kept only; the stand-in never opens an info window.
	 */
	public void setInfoWindow(Object infoWindow) {
		mInfoWindow = infoWindow;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSubDescription(String subDescription) {
		mSubDescription = subDescription;
	}

	public String getSubDescription() {
		return mSubDescription;
	}

	/**
	 * mPositionPixels is updated in both passes; the icon is drawn in the non-shadow pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mPosition == null) {
			return;
		}
		mapView.getProjection().toPixels(mPosition, mPositionPixels);
		Rect bounds = iconBounds();
		if (shadow || bounds == null) {
			return;
		}
		mIcon.setBounds(bounds);
		mIcon.draw(canvas);
	}

	/**
	 * Whether the event lies within the icon as drawn at the map's current projection.
	 */
	public boolean hitTest(MotionEvent event, MapView mapView) {
		if (mPosition == null) {
			return false;
		}
		mapView.getProjection().toPixels(mPosition, mPositionPixels);
		Rect bounds = iconBounds();
		return bounds != null && bounds.contains((int) event.getX(), (int) event.getY());
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		return hitTest(event, mapView) && onMarkerClickDefault(this, mapView);
	}

	protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {
		// The real Marker also opens its info window here before panning; this one only pans.
		mapView.getController().animateTo(marker.getPosition());
		return true;
	}

	// The icon's screen rectangle around mPositionPixels, or null without a sized icon.
	private Rect iconBounds() {
		if (mIcon == null || mIcon.getIntrinsicWidth() <= 0 || mIcon.getIntrinsicHeight() <= 0) {
			return null;
		}
		int width = mIcon.getIntrinsicWidth();
		int height = mIcon.getIntrinsicHeight();
		int left = mPositionPixels.x - Math.round(width * mAnchorU);
		int top = mPositionPixels.y - Math.round(height * mAnchorV);
		return new Rect(left, top, left + width, top + height);
	}
}
