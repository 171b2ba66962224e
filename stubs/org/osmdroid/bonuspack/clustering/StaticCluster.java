// Stand-in for the osmbonuspack StaticCluster (map overlay library on osmdroid).
package org.osmdroid.bonuspack.clustering;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

/**
 * Stand-in for the osmbonuspack StaticCluster: a group of markers with a position and the marker
 * that shows the group on the map.
 */
public class StaticCluster {

	protected final ArrayList<Marker> mItems = new ArrayList<Marker>();
	protected GeoPoint mCenter;
	protected Marker mMarker;

	public StaticCluster(GeoPoint center) {
		mCenter = center;
	}

	public boolean add(Marker item) {
		return mItems.add(item);
	}

	public int getSize() {
		return mItems.size();
	}

	public Marker getItem(int index) {
		return mItems.get(index);
	}

	public GeoPoint getPosition() {
		return mCenter;
	}

	public void setMarker(Marker marker) {
		mMarker = marker;
	}

	public Marker getMarker() {
		return mMarker;
	}
}
