package pl.pelvovik.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.HashMap;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.utils.CurrentLocationOverlay;
import pl.pelvovik.utils.MarkerPointText;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * Shows one marker for the point or route passed in the arguments and the user's location overlay,
 * and receives location updates to refresh the point's distance.
 */
public class MapFragment extends Fragment implements OnLocationChange {

	/**
	 * Klasa z lokalizacja uzytkownika
	 */
	public CurrentLocationOverlay mMyLocationOverlay;

	/**
	 * Cache ikon kategorii
	 */
	private HashMap<Integer, Drawable> mCategoryImageHashMap;

	/**
	 * Klasa z providerem do lokalizacji
	 */
	private MyLocationProvider mMyLocationProvider;

	/**
	 * Obiekt pola, do ktorego przypisywany jest punkt
	 */
	private Point mPoint;

	/**
	 * Trasa wyswietlana na mapie
	 */
	private Route mRoute;

	/**
	 * Component do wyświetlania mapy
	 */
	private MapView mMap;

	/**
	 * Kontekst w którym dostępowana jest mapa
	 */
	private Context mContext;

	/**
	 * Poziom powiększenia mapy
	 */
	public static int ZOOM_LEVEL = 16;

	/**
	 * Metoda jest wywoływana podczas stworzenia obiektu w systemie Android
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// Either "point" or "route" may be absent; onResume decides which one supplies the marker.
		mPoint = (Point) bundle.getSerializable("point");
		mRoute = (Route) bundle.getSerializable("route");
		final View rootView = inflater.inflate(R.layout.map_fragment,
				container, false);
		ImageButton backImageButton = (ImageButton) rootView
				.findViewById(R.id.back_map);
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		assert rootView != null;
		mContext = this.getActivity().getApplicationContext();

		mMap = (MapView) rootView.findViewById(R.id.map_fragment);
		mMap.setTileSource(TileSourceFactory.MAPQUESTOSM);
		mMap.setBuiltInZoomControls(false);
		mMap.setMultiTouchControls(true);
		mCategoryImageHashMap = Utils.getCategoryImage(mContext);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The overlay is created only in onResume, so it is still null if the fragment pauses
		// before its first resume. Its location updates and the provider stop here; onResume
		// makes new ones.
		if (mMyLocationOverlay != null) {

			mMyLocationOverlay.disableFollowLocation();
			mMyLocationOverlay.disableMyLocation();
		}
		if (mMyLocationProvider != null) {
			mMyLocationProvider.stopLocationProvider();
		}
	}

	/**
	 * Metoda ustawia marker obiektu oraz nakladke z lokalizacja uzytkownika
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The marker and overlay of an earlier resume are replaced below.
		mMap.getOverlays().clear();

		// A new provider and overlay are created on every resume. Updates arrive after at least 10
		// m of movement and 10000 ms (10 s).
		mMyLocationProvider = new MyLocationProvider(mContext);
		mMyLocationProvider.setListener(this);
		mMyLocationProvider.setLocationUpdateMinDistance(10);
		mMyLocationProvider.setLocationUpdateMinTime(10000);
		mMyLocationProvider.startLocationProvider(null);
		// The marker comes from the point's own location, then the route's location, then the
		// route's first point. If none of these is available, no marker is added and the map is
		// not centred.
		if (mPoint != null && mPoint.getLocation() != null) {
			addMarker(Utils.getPoint(mPoint.getLocation()),
					mPoint.getCategoryId());
		} else if (mRoute != null && mRoute.getLocation() != null) {
			addMarker(Utils.getPoint(mRoute.getLocation()),
					mRoute.getCategoryId());
		} else if (mRoute != null && mRoute.getPointList() != null && mRoute.getPointList().size()>0 &&
				 mRoute.getPointList().get(0).getLocation() != null) {
			addMarker(Utils.getPoint(mRoute.getPointList().get(0).getLocation()),
					mRoute.getCategoryId());
		}
		// The overlay must exist before the check below adds it to the map overlays.
		myLocation();
		mContext.getSharedPreferences("geolocalization", Context.MODE_PRIVATE);
		if (Utils.isGeoLocalizationEnabled(getActivity()))
			mMap.getOverlays().add(mMyLocationOverlay);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only a single point with a location tracks distance, so for a route this does nothing.
		if (mPoint != null && mPoint.getLocation() != null)
			mPoint.setDistance(new GeoPoint(Utils.getPoint(mPoint.getLocation()))
					.distanceTo(new GeoPoint(location)));
	}

	private void myLocation() {
		/* Local Position Overlay */
		mMyLocationOverlay = new CurrentLocationOverlay(mContext, mMap);
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.disableFollowLocation();
		mMyLocationOverlay.setDrawAccuracyEnabled(true);
	}

	/**
	 * Each call adds another marker overlay, then sets the zoom to ZOOM_LEVEL and centres the map
	 * on the marker. The icon is looked up by category id and is null if that id is not cached.
	 */
	private void addMarker(GeoPoint startPoint, int category) {
		MarkerPointText poiMarker = new MarkerPointText(mMap, "",
				this.getResources().getInteger(R.integer.text_size_marker), this
						.getResources().getInteger(R.integer.size_plus_marker));
		poiMarker.setPositionPixelsX(this.getResources().getInteger(
				R.integer.position_pixel_x));
		poiMarker.setTitle("");
		poiMarker.setSnippet("ads");
		poiMarker.setPosition(startPoint);
		poiMarker.setIcon(mCategoryImageHashMap.get(category));
		mMap.getOverlays().add(poiMarker);
		mMap.getController().setZoom(ZOOM_LEVEL);
		mMap.getController().setCenter(startPoint);
		mMap.invalidate();
	}
	
	@Override
	public void onDestroy() {
		// The cached tiles are cleared before the fragment's own teardown runs.
		mMap.getTileProvider().clearTileCache();
		super.onDestroy();
	}

}
