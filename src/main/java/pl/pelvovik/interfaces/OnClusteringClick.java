/*
 * Callback for a cluster click, given a cluster flag and its markers.
 */
package pl.pelvovik.interfaces;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Marker;

public interface OnClusteringClick {
	void onClusterClick(Boolean isCluster, ArrayList<Marker> clusterMarkers);
}
