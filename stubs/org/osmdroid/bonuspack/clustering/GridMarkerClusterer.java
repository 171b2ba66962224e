// Stand-in for the osmbonuspack GridMarkerClusterer (map overlay library on osmdroid).
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for the osmbonuspack GridMarkerClusterer, on osmdroid 4.3's Overlay: markers are
 * grouped by the grid cell (mGridSize pixels square) their position falls in, in the map's pixel
 * projection at the current zoom level. Grouping is redone on the next draw after the zoom level
 * changes, after invalidate() and after add(). A group of one is shown by its own marker, a bigger
 * group by buildClusterMarker (the cluster icon with the item count).
 */
public class GridMarkerClusterer extends Overlay {

	protected final ArrayList<Marker> mItems = new ArrayList<Marker>();
	protected ArrayList<StaticCluster> mClusters = new ArrayList<StaticCluster>();
	protected Bitmap mClusterIcon;
	protected float mAnchorU = 0.5f;
	protected float mAnchorV = 0.5f;
	protected float mTextAnchorU = 0.5f;
	protected float mTextAnchorV = 0.5f;
	protected Paint mTextPaint;
	protected int mGridSize;
	private int mClusteredZoomLevel = -1;

	public GridMarkerClusterer(Context ctx) {
		super(ctx);
		float density = ctx.getResources().getDisplayMetrics().density;
		mGridSize = (int) (50 * density);
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, ctx.getResources().getDisplayMetrics()));
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
	}

	public void setIcon(Bitmap icon) {
		mClusterIcon = icon;
		invalidate();
	}

	public void setGridSize(int gridSize) {
		mGridSize = gridSize;
		invalidate();
	}

	public Paint getTextPaint() {
		return mTextPaint;
	}

	public void add(Marker marker) {
		mItems.add(marker);
		invalidate();
	}

	/**
	 * The markers are grouped again on the next draw.
	 */
	public void invalidate() {
		mClusteredZoomLevel = -1;
	}

	public ArrayList<Marker> getItems() {
		return mItems;
	}

	/**
	 * Groups mItems by grid cell at the zoom level; markers without a position are left out.
	 */
	protected ArrayList<StaticCluster> clusterer(int zoomLevel) {
		ArrayList<StaticCluster> clusters = new ArrayList<StaticCluster>();
		Map<Long, StaticCluster> cells = new HashMap<Long, StaticCluster>();
		int gridSize = Math.max(1, mGridSize);
		Point pixels = new Point();
		for (Marker marker : mItems) {
			GeoPoint position = marker.getPosition();
			if (position == null) {
				continue;
			}
			TileSystem.LatLongToPixelXY(position.getLatitude(), position.getLongitude(), zoomLevel, pixels);
			long cell = ((long) (pixels.x / gridSize) << 32) | ((pixels.y / gridSize) & 0xffffffffL);
			StaticCluster cluster = cells.get(cell);
			if (cluster == null) {
				cluster = new StaticCluster(position);
				cells.put(cell, cluster);
				clusters.add(cluster);
			}
			cluster.add(marker);
		}
		return clusters;
	}

	/**
	 * A marker at the cluster position showing mClusterIcon with the item count drawn on it with
	 * mTextPaint at the text anchor.
	 */
	public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
		Marker marker = new Marker(mapView);
		marker.setPosition(cluster.getPosition());
		marker.setInfoWindow(null);
		marker.setAnchor(mAnchorU, mAnchorV);
		if (mClusterIcon != null) {
			Bitmap icon = mClusterIcon.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(icon);
			float baseline = mTextAnchorV * icon.getHeight() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(String.valueOf(cluster.getSize()), mTextAnchorU * icon.getWidth(), baseline, mTextPaint);
			marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), icon));
		}
		return marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		int zoomLevel = mapView.getProjection().getZoomLevel();
		if (zoomLevel != mClusteredZoomLevel) {
			mClusters = clusterer(zoomLevel);
			for (StaticCluster cluster : mClusters) {
				cluster.setMarker(cluster.getSize() == 1 ? cluster.getItem(0) : buildClusterMarker(cluster, mapView));
			}
			mClusteredZoomLevel = zoomLevel;
		}
		for (StaticCluster cluster : mClusters) {
			cluster.getMarker().draw(canvas, mapView, false);
		}
	}

	/**
	 * Offers the tap to the cluster markers, the last drawn (topmost) first, until one takes it.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		for (int i = mClusters.size() - 1; i >= 0; i--) {
			if (mClusters.get(i).getMarker().onSingleTapConfirmed(event, mapView)) {
				return true;
			}
		}
		return false;
	}
}
