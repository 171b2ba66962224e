/*
 * Groups osmdroid map markers into grid clusters and draws each cluster as one marker showing its
 * item count. A tap on a cluster marker is passed to the OnClusteringClick listener, together with
 * the markers inside that cluster. The listener is the Context given to the constructor, so
 * whoever creates this overlay must also handle the cluster taps.
 */
package pl.pelvovik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import pl.pelvovik.interfaces.OnClusteringClick;

public class Clustering extends GridMarkerClusterer {

  /**
   * Receiver of cluster taps. It is set once from the constructor's Context.
   */
  public OnClusteringClick mOnClusteringClick;

  public Clustering (Context ctx) {
    super(ctx);
    // The cast fails with ClassCastException when ctx does not implement OnClusteringClick, so the
    // overlay must be built from a context that does.
    mOnClusteringClick = (OnClusteringClick) ctx;
  }

  /**
   * Every cluster marker is tested, so overlapping markers can fire the listener more than once
   * for a single tap; each call gets the markers of the cluster that was hit. Returns true if any
   * cluster was hit, which consumes the tap.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
    boolean handled = false;
    for (StaticCluster cluster : mClusters){
      if (cluster.getMarker().onSingleTapConfirmed(event, mapView)) {
        ArrayList<Marker> clusterMarkers = new ArrayList<Marker>();
        // Copies the cluster's items out one by one, so the listener gets a plain list of the
        // markers grouped there.
        for (int i = 0; i < cluster.getSize(); i++) {
          clusterMarkers.add(cluster.getItem(i));
        }
        mOnClusteringClick.onClusterClick(true, clusterMarkers);
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Draws the cluster count onto a copy of mClusterIcon, which must already be set because its
   * width, height and config size the new bitmap. The info window is removed, so a tap shows no
   * bubble and only reaches onSingleTapConfirmed.
   */
  @Override public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
    final Marker m = new Marker(mapView);
    m.setPosition(calculateCenterOfMarkers(cluster));
    m.setInfoWindow(null);
    m.setAnchor(mAnchorU, mAnchorV);
    final Bitmap finalIcon = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), mClusterIcon.getConfig());
    final Canvas iconCanvas = new Canvas(finalIcon);
    iconCanvas.drawBitmap(mClusterIcon, 0, 0, null);
    String text = ""+cluster.getSize();
    // Ascent is negative, so this sum is minus the glyph height. With ascent -28 and descent 7 it
    // gives -21, and -21/2 is -10 in int division. Subtracting that moves the baseline 10 px down,
    // which centres the text vertically on mTextAnchorV.
    int textHeight = (int)(mTextPaint.descent() + mTextPaint.ascent());
    iconCanvas.drawText(text, mTextAnchorU * finalIcon.getWidth(), mTextAnchorV * finalIcon.getHeight() - textHeight/2, mTextPaint);
    m.setIcon(new BitmapDrawable(mapView.getContext().getResources(), finalIcon));
    return m;
  }

  // Center of the bounding box of all positions in the cluster
  private GeoPoint calculateCenterOfMarkers(StaticCluster cluster) {
    // Needs a cluster with at least one item, since position 0 seeds the ranges and get(0) throws
    // on an empty list.
    List<GeoPoint> positionList = new ArrayList<GeoPoint>();
    for(int i = 0; i<cluster.getSize(); i++){
      positionList.add(cluster.getItem(i).getPosition());
    }
    double maxLat=positionList.get(0).getLatitude(),minLat=maxLat;
    double maxLong=positionList.get(0).getLongitude(),minLong=maxLong;

    for (GeoPoint geoPoint:positionList) {
      if(minLat < geoPoint.getLatitude()){
        minLat = geoPoint.getLatitude();
      }
      else if (maxLat > geoPoint.getLatitude()){
        maxLat = geoPoint.getLatitude();
      }

      if(minLong < geoPoint.getLongitude()){
        minLong = geoPoint.getLongitude();
      }
      else if (maxLong > geoPoint.getLongitude()){
        maxLong = geoPoint.getLongitude();
      }
    }
    return new GeoPoint((minLat + maxLat) / 2, (minLong + maxLong) / 2);
  }
}
