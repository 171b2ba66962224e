/*
 * Shows the objects of one category, taken from the "category" intent extra, as clustered markers
 * on an osmdroid map. It can switch to a routes view, open a single route, and let the user add a
 * point or a route by aiming the centre cross and handing off to other activities. Loaded points
 * arrive through setListValues, and routes flow through setUpRoutesList, onRoutesDownloaded,
 * showRoutes and showRoute. Tapping a marker runs setImageMarker, then SetIconMarker loads the
 * picture off the main thread and opens PointDialog. Marker titles are list indexes, marker
 * sub-descriptions pick which list they index, and flags such as isFlagRoute, mFlag and
 * mCrossClick hold the screen mode between callbacks.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.interfaces.OnClusteringClick;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.interfaces.OnMarkerPointTextClick;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.interfaces.OnRoutesDownloaded;
import pl.pelvovik.models.Routes;
import pl.pelvovik.models.Segments;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.Clustering;
import pl.pelvovik.utils.CurrentLocationOverlay;
import pl.pelvovik.utils.MarkerPointText;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * Acts as its own click, location, cluster, marker and route-download listener, so most callbacks
 * land here and share the fields below.
 */
public class MapActivity extends Activity implements View.OnClickListener, OnLocationChange, OnClusteringClick, OnMarkerPointTextClick, OnRoutesDownloaded{
	
	private DaoMaster mDaoMaster;
	private DaoSession mDaoSession;
	private SQLiteDatabase mSqlDatabase;
	
	public MapView mMap;
	
	public CurrentLocationOverlay mMyLocationOverlay;
	private MyLocationProvider mMyLocationProvider;
	private MarkerPointText mMarker;
	
	private Clustering mGridMarkerClusterer;
	private Clustering mRouteMarkerClusterer;
	private Clustering mPointsRouteMarkerClusterer;

	/**
	 * Maps a category id to its marker icon; it is looked up by parsing a marker's snippet, which
	 * addMarker fills with the point's category id.
	 */
	private HashMap<Integer, Drawable> mCategoryImageHashMap;
	
	/**
	 * 0 while the add menu is hidden and 1 while it is shown; the add button toggles it.
	 */
	private int mFlag = 0;
	/**
	 * Alternates between 0 and 1 on repeated taps of the marker stored in mMarker: 0 makes the
	 * next tap reset the icon, and 1 makes it reopen the dialog.
	 */
	private int mClick = 0;
	/**
	 * 0 until the cross is used; in point mode the cross acts only while this is 0, and exiting,
	 * cancelling or creating a point resets it.
	 */
	private int mCrossClick = 0;
	/**
	 * Holds POINT or ROUTE and decides what onCrossButtonClick builds.
	 */
	private int mAddObjectFlag = 0;
	public static int POINT = 0;
	public static int ROUTE = 1;

	private final Context mContext = this;
	private ImageButton mRouteImageButton;
	private ImageButton mAddImageButton;
	private ImageButton mExitAddImageButton;
	private ImageButton mCrossImageButton;
	private Button mAddPointButton;
	private Button mAddRouteButton;
	private LinearLayout mAddsLinearLayout;

	private int mCategory;
	private int mSize;

	/**
	 * Category points, and the list that markers tagged sPoint index by their title.
	 */
	private List<Point> mPointsList = new ArrayList<>();
	/**
	 * Recreated empty in setUpRoutesList and filled in showRoutes with every resolved route point.
	 */
	private List<Point> mPointsListOfRoutes;

	private SharedPreferences.Editor mEditor;

	private String mRouteName;
	/**
	 * The route being built. After each cross press it ends with one entry that has no location
	 * yet.
	 */
	private List<Point> mRoutePointList = new ArrayList<Point>();
	/**
	 * Points of the route currently opened; markers tagged sRoutePoint index into it by title.
	 */
	private List<Point> mPointsListOfRoutesForShow = new ArrayList<>();
	private final List<Route> mRoutesList = new ArrayList<>();
	/**
	 * Routes that received a start marker, in the order of the marker indexes captured by
	 * addRouteMarker.
	 */
	private final List<Route> mRoutesListForShow = new ArrayList<>();

	/**
	 * Point being created and passed between the description and image activities; a null or empty
	 * location means no point is in progress, which onBackPressed relies on.
	 */
	private Point mCreatedPoint = new Point();

	private final ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * True while route markers are shown, which makes addMarker and the icon resets use numbered
	 * route icons instead of category icons.
	 */
	private boolean isFlagRoute = false;
	/**
	 * Set when AddRouteActivity reports a saved route, so that showRoutes opens the newest route
	 * instead of only refreshing the overview.
	 */
	private Boolean isNewRoute = false;
	/**
	 * Sub-description tags that record which list a marker's title indexes, or that the marker is
	 * a route start.
	 */
	private static String sPoint = "marker_point";
	private static String sRoutePoint = "marker_route_point";
	private static String sRoute = "marker_route";
	private Location mLocation;
	private TextView mRouteNameTextView;
	private Boolean isGeolocalizationEnabled;
	/**
	 * When false, leaving the routes view requests the category objects again.
	 */
	private boolean mObjectsAreDownloaded = false;
	private OnRoutesDownloaded mOnRoutesDownloaded;
	private ProgressDialog mProgressDialog;

	private SharedPreferences mPrefs;
	private RelativeLayout overlayLayout;
	private RelativeLayout mainRelative;
	private ImageView tut1;
	private ImageView tut2;
	private ImageView tut3;
	private ImageButton menu_tutorial_button_next;
	public final String TAG = getClass().getSimpleName();
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reports this screen to analytics once per creation.
		mTracker = ((CityAnalitycsApp)getApplication()).getTracker();
		mTracker.setScreenName("Map_Activity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		setContentView(R.layout.map_activity);
		
		mMap = (MapView) findViewById(R.id.map);
		setMapSettings();
		
		// Read before myLocation, which does nothing while this preference is false; it defaults
		// to true when unset.
		isGeolocalizationEnabled = getSharedPreferences("geolocalization", Context.MODE_PRIVATE).getBoolean("geolocalization", true);
		myLocation();
		
		mRouteImageButton = (ImageButton) findViewById(R.id.route);
		mAddImageButton = (ImageButton) findViewById(R.id.add);
		mExitAddImageButton = (ImageButton) findViewById(R.id.exit_add_map);
		mCrossImageButton = (ImageButton) findViewById(R.id.cross);
		ImageButton backImageButton = (ImageButton) findViewById(R.id.back_map);
		mAddPointButton = (Button) findViewById(R.id.add_point);
		mAddRouteButton = (Button) findViewById(R.id.add_route);
		mAddsLinearLayout = (LinearLayout) findViewById(R.id.adds);
		
		tut1 = (ImageView) findViewById(R.id.tut1);
		tut2 = (ImageView)findViewById(R.id.tut2);
		tut3 = (ImageView)findViewById(R.id.tut3);
		overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayout);
		mainRelative = (RelativeLayout) findViewById(R.id.mainRelative);
		menu_tutorial_button_next = (ImageButton) findViewById(R.id.menu_tutorial_button_next);
		
		mExitAddImageButton.setOnClickListener(this);
		backImageButton.setOnClickListener(this);
		mAddImageButton.setOnClickListener(this);
		mAddPointButton.setOnClickListener(this);
		mAddRouteButton.setOnClickListener(this);
		mRouteImageButton.setOnClickListener(this);
		mCrossImageButton.setOnClickListener(this);
		menu_tutorial_button_next.setOnClickListener(this);

		mAddsLinearLayout.setVisibility(View.GONE);
		mCrossImageButton.setVisibility(View.GONE);
		mExitAddImageButton.setVisibility(View.GONE);
		mRouteNameTextView = (TextView)findViewById(R.id.route_name_textview);
		// -1 when the intent carries no category.
		mCategory = getIntent().getIntExtra("category", -1);


		// Square target size in pixels for the picture loaded by SetIconMarker.
		mSize = getResources().getInteger(R.integer.map_image_size);
		// The DAO session must exist before the object request below, which receives it.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
		mSqlDatabase = helper.getWritableDatabase();
		mDaoMaster = new DaoMaster(mSqlDatabase);
		mDaoSession = mDaoMaster.newSession();
		
		ApiConnect apiConnect = new ApiConnect();
		apiConnect.getAllObjectsFromCategory(this, mCategory, mDaoSession);
		
		mCategoryImageHashMap = Utils.getCategoryImage(mContext);
		mGridMarkerClusterer = new Clustering(this);
		mPointsRouteMarkerClusterer = new Clustering(this);
		mRouteMarkerClusterer = new Clustering(this);
		mDisplayImageOptions = Utils.getDisplayImageOptions();
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The tutorial overlay stays visible until the last tutorial step stores this flag as
		// true.
		boolean mapTutorial = mPrefs.getBoolean("map_tutorial", false);
		
		if(mapTutorial){
			tut1.setVisibility(View.GONE);
			mainRelative.setClickable(true);
			overlayLayout.setClickable(false);			
			overlayLayout.setVisibility(View.INVISIBLE);
			}	
	}
	
	/**
	 * Each marker's title is its index in pointList. For example, the third point gets title "2",
	 * and setImageMarker later parses that title to find the point again. setUpGridClusterer adds
	 * the clusterer as an overlay, and myLocation then moves the location overlay to the end of
	 * the list.
	 */
	public void setListValues(List<Point> pointList){
		mPointsList = pointList;
		int i = 0;
		for(Point pointsDetails:mPointsList){
			addMarker(i, pointsDetails, mGridMarkerClusterer, false);
			i++;
			
		}
		setUpGridClusterer(mGridMarkerClusterer);
		mGridMarkerClusterer.invalidate();
		myLocation();
		mMap.invalidate();
		
	}

	/**
	 * Starts at zoom 12 on a fixed centre, with zoom limited to 4 through 19 and pinch zoom
	 * instead of zoom buttons.
	 */
	private void setMapSettings(){
		mMap.setTileSource(TileSourceFactory.MAPQUESTOSM);
		mMap.setMaxZoomLevel(19);
		mMap.setBuiltInZoomControls(false);
		mMap.setMultiTouchControls(true);
		mMap.getController().setZoom(12);
		mMap.getController().setCenter(new GeoPoint(52.230133, 21.012101));
		mMap.setMinZoomLevel(4);
	}
	
	/**
	 * Creates the location overlay only once. Removing it before adding it keeps a single copy and
	 * moves it to the end of the overlay list, so callers can run this after every overlay change.
	 */
	public void myLocation() {
		if(isGeolocalizationEnabled){
			if (mMyLocationOverlay == null) {
				mMyLocationOverlay = new CurrentLocationOverlay(this, mMap);
				mMyLocationOverlay.enableMyLocation();
				mMyLocationOverlay.disableFollowLocation();
				mMyLocationOverlay.setDrawAccuracyEnabled(true);
			}
			mMap.getOverlayManager().remove(mMyLocationOverlay);
			mMap.getOverlays().add(mMyLocationOverlay);

		}
		
	}
	
	/**
	 * Scales the cluster icon to 75%, so an 80 by 80 bitmap becomes 60 by 60. The grid size uses
	 * the unscaled width, giving 160 px in that case. The label size is a dimension multiplied by
	 * scaledDensity. The clusterer is also added to the map's overlays here.
	 */
	private void setUpGridClusterer(Clustering cluster) {
        Drawable clusterIconD = getResources().getDrawable(R.drawable.multi_punkt);
        Bitmap clusterIcon = ((BitmapDrawable) clusterIconD).getBitmap();
        Bitmap scaledClusterIcon = Bitmap.createScaledBitmap(clusterIcon, (int)(clusterIcon.getWidth() * 0.75), (int)(clusterIcon.getHeight() * 0.75), true);
        cluster.setIcon(scaledClusterIcon);
        cluster.setGridSize(clusterIcon.getWidth() * 2);
        cluster.getTextPaint().setColor(Color.BLACK);
        cluster.getTextPaint().setTextSize(getResources().getDimension(R.dimen.very_small_text_size) * getResources().getDisplayMetrics().scaledDensity);
        mMap.getOverlays().add(cluster);
        mMap.invalidate();
    }
	
	/**
	 * Resets both route lists before the request. Without network nothing is requested, so
	 * onRoutesDownloaded is never called for this attempt.
	 */
	private void setUpRoutesList(boolean isNewRoute) {
		mPointsListOfRoutes = new ArrayList<>();
		mRoutesListForShow.clear();
		mOnRoutesDownloaded = this;
		if(Utils.isNetworkAvailable(mContext)){
			ApiConnect apiConnect = new ApiConnect();
			apiConnect.getAllRoutes(this, isNewRoute, mOnRoutesDownloaded);
			
		}
    }

	@Override
	public void onRoutesDownloaded(Routes routes, Boolean isNewRoute) {
		if(routes == null){
			Utils.dialog(mContext, getResources().getString(R.string.error_download_objects));
		}else{
			if(routes.getRoutes().size() != 0){
				setUpGridClusterer(mRouteMarkerClusterer);
				setUpGridClusterer(mPointsRouteMarkerClusterer);
				mRoutesList.clear();
				for (Route r : routes.getRoutes()) {
					mRoutesList.add(r);
				}
				// Collects segment object ids with no local point, so that showRoutes can resolve
				// every segment from the database.
				List<Long> idObjectToDownload = new ArrayList<Long>();
				for(Route r : mRoutesList){
					for(Segments s : r.getSegments()){
						Point p = new Point();
						try{
							// unique() throws DaoException when more than one row matches, and the
							// catch then takes the first matching row.
							p = mDaoSession.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(s.getRouteObjectId())).unique();
						}catch (DaoException e){
							Log.e(TAG, "PointDao exp: " + e.getMessage() );
							p = mDaoSession.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(s.getRouteObjectId())).list().get(0);
						}
						if(p == null) idObjectToDownload.add((long) s.getRouteObjectId());
					}
				}
				// When objects are missing, the progress dialog stays up until the download
				// callback shows the routes; otherwise the routes are shown at once.
				if(idObjectToDownload.size() > 0){
					OnObjectsDownload downloadRouteObjects = new OnObjectsDownload(){
						@Override
						public void onObjectsDownload(Boolean download) {
							if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
							showRoutes();
						}
					};
					ApiConnect apiConnect = new ApiConnect();
					if(mProgressDialog == null || !mProgressDialog.isShowing()) mProgressDialog = Utils.progressDialog(this);
					apiConnect.getObjects(mContext, idObjectToDownload, downloadRouteObjects, mDaoSession);
				}else{
					showRoutes();
				}
				
			}else{
				Utils.dialog(mContext, getResources().getString(R.string.no_routes));
			}
		}
		
	}
	
	/**
	 * Resolves every segment to a local point and appends the result to the route's point list,
	 * including null lookups. Only a route with no location receives a marker, placed at its first
	 * located point. The counter i counts only routes that get a marker, so it matches the route's
	 * position in mRoutesListForShow. For example, if route A already has a location and route B
	 * has none, only B gets a marker, with index 0.
	 */
	private void showRoutes() {
		int i = 0;
		for (Route r : mRoutesList) {
			boolean firstLoop = true;
			for(Segments s : r.getSegments()){
				Point p = new Point();
				try{
					p = mDaoSession.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(s.getRouteObjectId())).unique();
				}catch (DaoException e){
					Log.e("MapActivity", "PointDao exp: " + e.getMessage() );
					p = mDaoSession.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(s.getRouteObjectId())).list().get(0);
				}
				r.getPointList().add(p);
				if(p != null){
					mPointsListOfRoutes.add(p);
					if(firstLoop && (r.getLocation() == null || r.getLocation().isEmpty()) && (p.getLocation() != null)){
						firstLoop = false;
						r.setLocation(p.getLocation());
						addRouteMarker(i,  r);
						i++;
					}
				}
			}
		}
		if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
		// For a newly saved route, the last downloaded route is opened and framed, and the builder
		// state is cleared so the next route starts empty.
		if(!isNewRoute){
			mRouteMarkerClusterer.invalidate();
		}else{
			isFlagRoute = true;
			mRoutesListForShow.add(mRoutesList.get(mRoutesList.size() - 1));
			showRoute(mRoutesList.get(mRoutesList.size() - 1));
			zoomingToBounds(mRoutesList.get(mRoutesList.size() - 1).getPointList());
			mRouteImageButton.setImageResource(R.drawable.trasa02);
			// Restores the button listeners that add_point and add_route removed.
			mRouteImageButton.setOnClickListener(this);
			mAddImageButton.setOnClickListener(this);
			isNewRoute = false;
			mRoutePointList = new ArrayList<>();
			mCrossClick = 0;
		}
		myLocation();
		mMap.invalidate();
	}


	/**
	 * Builds a fresh clusterer for this route, whose marker titles index route.getPointList(), now
	 * stored as mPointsListOfRoutesForShow. Clearing the overlays removes category and route-start
	 * markers before the route's own markers are added. Hiding the add button marks this
	 * single-route state for onBackPressed.
	 */
	private void showRoute(Route route) {
		if(route != null){
			List<Point> pl = new ArrayList<Point>();
			int i = 0;
			mPointsListOfRoutesForShow = route.getPointList();
			mPointsRouteMarkerClusterer = new Clustering(this);
			setUpGridClusterer(mPointsRouteMarkerClusterer);
			for(Point p : route.getPointList()){
				pl.add(p);
				addMarker(i, p, mPointsRouteMarkerClusterer, true);
				i++;
			}
			mMap.getOverlays().clear();
			mMap.getOverlays().add(mPointsRouteMarkerClusterer);
			myLocation();
			mPointsRouteMarkerClusterer.invalidate();
			mMap.invalidate();
			mAddImageButton.setVisibility(View.GONE);
			mRouteImageButton.setVisibility(View.GONE);
			mRouteNameTextView.setText(route.getTitle());
			mRouteNameTextView.setVisibility(View.VISIBLE);
		}
		
		// Sends an analytics event labelled with the route title.
		mTracker.send(new HitBuilders.EventBuilder()
        .setAction("Show route on map ")
        .setLabel(route.getTitle())
        .build());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cross:
			onCrossButtonClick();
			break;
		case R.id.back_map:
			onBackPressed();
			break;
		case R.id.route:
			if(Utils.isNetworkAvailable(this)){
				onRouteButtonClick();
			}else{
				Utils.dialog(this, getString(R.string.no_internet_connection));
			}			
			break;
		case R.id.add:
			if(Utils.isNetworkAvailable(this)){
				// Toggles the add menu using mFlag: 0 slides it up and sets 1, any other value
				// slides it down and sets 0.
				if(mAddImageButton.getVisibility() == View.VISIBLE){
					if(mFlag == 0){
						mAddImageButton.setVisibility(View.VISIBLE);
						mAddsLinearLayout.setVisibility(View.VISIBLE);
						mAddsLinearLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
						mFlag++;
					}else{
						mAddsLinearLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_down));
						mAddsLinearLayout.setVisibility(View.GONE);
						mFlag = 0;
					}
				}
			}else{
				Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
			}
			break;
		case R.id.add_point:
			if(Utils.isNetworkAvailable(this)){
				// Enters point-adding mode. Removing the route and add listeners blocks those
				// buttons until exit or an activity result restores them.
				mAddObjectFlag = POINT;
				mCrossImageButton.setVisibility(View.VISIBLE);
				mExitAddImageButton.setVisibility(View.VISIBLE);
				mAddsLinearLayout.setVisibility(View.GONE);
				mFlag = 0;
				mRouteImageButton.setOnClickListener(null);
				mAddImageButton.setOnClickListener(null);
			}else{
				Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
			}
			break;
		case R.id.add_route:
			if(Utils.isNetworkAvailable(this)){
				mAddObjectFlag = ROUTE;
				mCrossImageButton.setVisibility(View.VISIBLE);
				mExitAddImageButton.setVisibility(View.VISIBLE);
				mAddsLinearLayout.setVisibility(View.GONE);
				mRouteImageButton.setOnClickListener(null);
				mAddImageButton.setOnClickListener(null);
			}else{
				Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
			}
			break;
		case R.id.exit_add_map:
			goneAll();
			mCrossClick = 0;
			mFlag= 0;
			mAddImageButton.setOnClickListener(this);
			mRouteImageButton.setOnClickListener(this);
			mExitAddImageButton.setVisibility(View.GONE);
			break;
		// Advances through the three tutorial images. The final step hides the overlay and stores
		// map_tutorial as true, so onCreate skips the tutorial next time.
		case R.id.menu_tutorial_button_next:
			if(tut1.getVisibility() == View.VISIBLE){
				tut1.setVisibility(View.GONE);
				tut2.setVisibility(View.VISIBLE);
			}else if(tut2.getVisibility()==View.VISIBLE){
				tut2.setVisibility(View.GONE);
				tut3.setVisibility(View.VISIBLE);
				menu_tutorial_button_next.setImageResource(R.drawable.finish);	
			}else{
				tut3.setVisibility(View.GONE);
				mainRelative.setClickable(true);
				overlayLayout.setClickable(false);			
				overlayLayout.setVisibility(View.INVISIBLE);
				mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				mEditor = mPrefs.edit();
				mEditor.putBoolean("map_tutorial", true);
				mEditor.commit();
			}
		default:
			break;
		}
		
	}
	
	/**
	 * Entering the routes view downloads routes only when the route clusterer holds no markers;
	 * otherwise the cached markers are reused. The download is asynchronous, so the clusterer
	 * added here is filled later by showRoutes. Leaving the view goes back to the category
	 * clusterer.
	 */
	private void onRouteButtonClick(){
		if(!isFlagRoute){
			mRouteImageButton.setImageResource(R.drawable.trasa02);
			if(mRouteMarkerClusterer.getItems() == null || mRouteMarkerClusterer.getItems().size() == 0){
				if(Utils.isNetworkAvailable(this)){
					setUpRoutesList(false);					
				}else{
					Utils.dialog(this, getString(R.string.no_internet_connection));
					return;
				}			
			}
			mMap.getOverlays().clear();
			mMap.getOverlayManager().add(mRouteMarkerClusterer);
			myLocation();
			isFlagRoute = true;
			mRouteImageButton.setVisibility(View.VISIBLE);
			mAddImageButton.setVisibility(View.VISIBLE);
		}else if(isFlagRoute){
			mRouteImageButton.setImageResource(R.drawable.trasa01);
			if(!mObjectsAreDownloaded){
				ApiConnect apiConnect = new ApiConnect();
				apiConnect.getAllObjectsFromCategory(this, mCategory, mDaoSession);
			}
			mMap.getOverlays().clear();
			mMap.getOverlays().add(mGridMarkerClusterer);
			myLocation();
			isFlagRoute = false;
		}
		mMap.invalidate();
	}
	
	private void onCrossButtonClick(){
		
	// The map centre is where the cross points, and it becomes the new location.
	GeoPoint geoPoint = (GeoPoint) mMap.getMapCenter();
	
	// In point mode only the first press acts. It stores the location and starts the chain
	// description (request 3), then image (request 2), then createPoint.
	if(mAddObjectFlag == POINT){
		
		if(mCrossClick == 0){
			mCreatedPoint.setLocation(Utils.getLocation(geoPoint));
			goneAll();
			mExitAddImageButton.setVisibility(View.GONE);
			mCrossClick = 1;
			Intent intent = new Intent(this, AddDescriptionActivity.class);
			intent.putExtra("class", "Map_Activity");
			intent.putExtra("point", mCreatedPoint);
			startActivityForResult(intent, 3);
			
			}
	}else{
		goneAll();
		mFlag = 0;
		// On an empty list the first entry gets the centre, the last entry is then given the
		// centre again, and a blank entry is appended. The first press therefore yields [centre
		// point, blank], and later presses give the current last entry the centre and append a new
		// blank.
		if(mRoutePointList.size() == 0){
			mRoutePointList.add(new Point(null, null, null, null, null, null, null, null, null, null, null, Utils.getLocation(geoPoint), null, null, null, null, null, 0L));
		}
		if(mRoutePointList.size() >= 1)
			mRoutePointList.get(mRoutePointList.size() - 1).setLocation(Utils.getLocation((GeoPoint) mMap.getMapCenter()));
		mRoutePointList.add(new Point(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 0L));
		Intent intent = new Intent(this, AddRouteActivity.class);
		if(mRouteName != null) intent.putExtra("route_name", mRouteName);
		intent.putExtra("points", (Serializable)mRoutePointList);
		startActivityForResult(intent, 1);
		mCrossClick = 1;
	}
	}

	@Override
	public void onLocationChanged(Location location) {
		for(Point point:mPointsList){
			try{
				mLocation = location;
				point.setDistance(new GeoPoint(Utils.getPoint(point.getLocation())).distanceTo(new GeoPoint(location)));
			}catch(Exception e){
				Log.e(TAG, "onLocationChanged exp: " + e.getMessage());
			}
			
		}
	}

	/**
	 * The title gives the index and the sub-description chooses the list. The point receives the
	 * DAO session before the asynchronous load reads its picture data.
	 */
	public void setImageMarker(MarkerPointText markerPointText){
		int i = Integer.parseInt(markerPointText.getTitle());
		if(markerPointText.getSubDescription().equals(sPoint)) mPointsList.get(i).setDaoSession(mDaoSession);
		else mPointsListOfRoutesForShow.get(i).setDaoSession(mDaoSession);
		new SetIconMarker(i, markerPointText).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.disableFollowLocation();
			mMyLocationOverlay.disableMyLocation();
		}
		// The provider is always created in onResume, which runs before every onPause, so it is
		// not null here.
		mMyLocationProvider.stopLocationProvider();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NetworkService.setActivity(MapActivity.this);
		NetworkService.checkNetwork(this);
		// Both stop in onPause.
		if (mMyLocationOverlay != null)
			mMyLocationOverlay.enableMyLocation();
		// A new provider is created on every resume and reports after at least 10 m and 10 s.
		mMyLocationProvider = new MyLocationProvider(this);
		mMyLocationProvider.setListener(this);
		mMyLocationProvider.setLocationUpdateMinDistance(10f);
		mMyLocationProvider.setLocationUpdateMinTime(10000L);
		mMyLocationProvider.startLocationProvider(null);
	}

	@Override
	protected void onDestroy() {
		// Closes the database that onCreate opened, and then clears the tile cache.
		if(mSqlDatabase != null && mSqlDatabase.isOpen()){
			mSqlDatabase.close();
		}
		mMap.getTileProvider().clearTileCache();
		super.onDestroy();
	}
	
	@Override
	public boolean onMarkerPointTextClick(final MarkerPointText markerPointText, MapView mapView) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.dialog(mContext, getString(R.string.no_internet_connection));
			return false;
		}
		
		if(mCrossImageButton.getVisibility() != View.VISIBLE){
			if(!markerPointText.equals(mMarker)){
				if(mMarker != null) mMap.removeAllViews();
				mMap.getController().animateTo(markerPointText.getPosition());
				setImageMarker(markerPointText);
				mMap.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.performClick();
						onMapClick(markerPointText);
						mMap.setOnTouchListener(null);
						return false;
					}
				});
				
			}else{
				if(mClick == 1){
					mClick = 0;
					mMap.getController().animateTo(markerPointText.getPosition());
					setImageMarker(markerPointText);
					mMap.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							v.performClick();
							onMapClick(markerPointText);
							mMap.setOnTouchListener(null);
							return false;
						}
					});
					
				}else{
					mMap.removeAllViews();
					if(isFlagRoute){
						markerPointText.setIcon(routeObjectIconDrawable(Integer.parseInt(markerPointText.getTitle())));
					}else{
						markerPointText.setIcon(mCategoryImageHashMap.get(Integer.parseInt(markerPointText.getSnippet())));
					}
					mClick = 1;
				}
				mMap.invalidate();	
			}
			
		}
		return false;
	}

	@Override
	public void onClusterClick(Boolean click, ArrayList<Marker> markerList) {
		if(click){
			mMap.getController().zoomIn();
		}
	}

	/**
	 * Restores the marker's plain icon: a numbered route icon chosen by title in route mode,
	 * otherwise the category icon chosen by snippet. It also clears the size and number.
	 */
	private void onMapClick(MarkerPointText markerPointText){
		mMap.removeAllViews();
		if(isFlagRoute){
			markerPointText.setIcon(routeObjectIconDrawable(Integer.parseInt(markerPointText.getTitle())));
		}else{
			markerPointText.setIcon(mCategoryImageHashMap.get(Integer.parseInt(markerPointText.getSnippet())));
		}
		markerPointText.setSize(0);
		markerPointText.setNumber("");
	}
	
	/**
	 * Leaves add mode and returns to the category view, rebuilding the overlays with the location
	 * overlay and the category clusterer.
	 */
	private void goneAll(){
		mRouteImageButton.setImageResource(R.drawable.trasa01);
		mCrossImageButton.setVisibility(View.GONE);
		mAddsLinearLayout.setVisibility(View.INVISIBLE);
		mExitAddImageButton.setVisibility(View.INVISIBLE);
		mMap.getOverlays().clear();
		myLocation();
		mMap.getOverlays().add(mGridMarkerClusterer);
		isFlagRoute = false;
	}
					
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the route editor. OK keeps the returned name and points and draws them.
		// CANCELED drops the route and restores the buttons. RESULT_FIRST_USER means the route was
		// saved, so routes are reloaded with isNewRoute set so that showRoutes opens it.
		if(requestCode == 1){
			if (resultCode == RESULT_OK) {
				mRouteName = data.getStringExtra("route_name");
				mRoutePointList.clear();
                mRoutePointList = (List<Point>) data.getSerializableExtra("points");
                refreshNewPointMarker();
                mRouteImageButton.setImageResource(R.drawable.trasa02);
				mCrossImageButton.setVisibility(View.VISIBLE);
            }else if(resultCode == RESULT_CANCELED){
            	mRoutePointList.clear();
            	goneAll();
            	mCrossClick = 0;
            	mRouteImageButton.setVisibility(View.VISIBLE);
    			mRouteImageButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    			mMap.invalidate();
    			mRouteImageButton.setOnClickListener(this);
    			mAddImageButton.setOnClickListener(this);
            }else if(resultCode == RESULT_FIRST_USER){
            	isNewRoute  = true;
            	setUpRoutesList(true);
            	mRouteImageButton.setOnClickListener(this);
    			mAddImageButton.setOnClickListener(this);
            }
            
		}else if(requestCode == 2){
			if(resultCode == RESULT_OK){
				mCreatedPoint = (Point) data.getSerializableExtra("point");
				createPoint();
				mMap.invalidate();
				mRouteImageButton.setOnClickListener(this);
				mAddImageButton.setOnClickListener(this);
			}else{
				mCreatedPoint = (Point) data.getSerializableExtra("point");
				Intent intent = new Intent(this, AddDescriptionActivity.class);
				intent.putExtra("class", "Map_Activity");
				intent.putExtra("point", mCreatedPoint);
				startActivityForResult(intent, 3);
			}
		}else if(requestCode == 3){
			if(resultCode == RESULT_OK){
				mCreatedPoint = (Point) data.getSerializableExtra("point");
				Intent intent = new Intent(this, AddImageActivity.class);
				intent.putExtra("class", "Map_Activity");
				intent.putExtra("point", mCreatedPoint);
				startActivityForResult(intent, 2);
			}else{
				mCreatedPoint = new Point();
				mCrossClick = 0;
				mRouteImageButton.setOnClickListener(this);
				mAddImageButton.setOnClickListener(this);
			}
		}
	}

	/**
	 * Draws the route being built directly as overlays, without a clusterer or click listener. The
	 * last list entry is skipped. Labels count from 1, so a list of three gives markers numbered 1
	 * and 2.
	 */
	private void refreshNewPointMarker(){
		mMap.getOverlayManager().clear();
		myLocation();
		mMap.getOverlayManager().add(mGridMarkerClusterer);
		MarkerPointText poiMarker;
		for(int i = 0; i < mRoutePointList.size()-1; i++){
			Point p = mRoutePointList.get(i);
			poiMarker = new MarkerPointText(mMap, "" + i, getResources().getInteger(R.integer.text_size_marker),  getResources().getInteger(R.integer.text_size_marker));
			poiMarker.setPosition(Utils.getPoint(p.getLocation()));
			poiMarker.setIcon(routeObjectIconDrawable(i));
			
			mMap.getOverlays().add(poiMarker);
		}
		mMap.invalidate();
	}
	
	@Override
	public void onBackPressed() {
		if(mAddImageButton.getVisibility() == View.GONE){
			isFlagRoute = false;
			onClick(mRouteImageButton);
			mRouteNameTextView.setVisibility(View.GONE);
		}else{
			if(mCreatedPoint.getLocation() == null || mCreatedPoint.getLocation() == ""){
				if(mRoutePointList.size() > 1) dialog(getResources().getString(R.string.abandon_route));
				else finish();
				
			}else{
				dialog(getResources().getString(R.string.abandon_point));
			}
		}
	}

	/**
	 * Yes dismisses the dialog and finishes the activity; No only dismisses it.
	 */
	private void dialog(String text){
		final Dialog dialog = new Dialog(this,R.style.FullHeightDialog);
		dialog.setContentView(R.layout.choose_dialog);
		TextView dialogTextView = (TextView)dialog.findViewById(R.id.text_dialog);
		dialogTextView.setText(text);
		int padding = (int)getResources().getDimension(R.dimen.padding);
		dialogTextView.setPadding(padding, padding, padding, padding);
		dialogTextView.setTextColor(Color.BLACK);
		Button okButton = (Button)dialog.findViewById(R.id.yes_dialog);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();

			}
		});
		Button cancelButton = (Button)dialog.findViewById(R.id.no_dialog);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Lays out a RelativeLayout off screen, measured with UNSPECIFIED so it takes its natural
	 * size. It copies the drawing cache into a bitmap scaled by 1.25, so 40 by 48 becomes 50 by
	 * 60. An index of 0 or more overlays the number i+1, while a negative index, as addRouteMarker
	 * passes, gives the plain icon.
	 */
	private Drawable routeObjectIconDrawable(int i){
		Drawable drawable;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout head = new RelativeLayout(this);
		head.setLayoutParams(params);
		head.setDrawingCacheEnabled(true);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		ImageView background;
		if(i >= 0){
			background= new ImageView(this);
			background.setLayoutParams(params);
			background.setImageResource(R.drawable.icon_route);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			TextView number = new TextView(this);
			number.setLayoutParams(params2);
			number.setTextSize(getResources().getDimension(R.dimen.mini_text_size));
			number.setText((i+1) + "");
			head.addView(background);
			head.addView(number);
			head.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			head.layout(0, 0, head.getMeasuredWidth(), head.getMeasuredHeight());
			head.buildDrawingCache();
			Bitmap bmp = Bitmap.createScaledBitmap(head.getDrawingCache(), (int)(head.getDrawingCache().getWidth()*1.25), (int)(head.getDrawingCache().getHeight()*1.25), true);
			drawable = new BitmapDrawable(getResources(), bmp);
		}else{
			background= new ImageView(this);
			background.setLayoutParams(params);
			background.setImageResource(R.drawable.icon_route);
			head.addView(background);
			head.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			head.layout(0, 0, head.getMeasuredWidth(), head.getMeasuredHeight());
			head.buildDrawingCache();
			Bitmap bmp = Bitmap.createScaledBitmap(head.getDrawingCache(), (int)(head.getDrawingCache().getWidth()*1.25), (int)(head.getDrawingCache().getHeight()*1.25), true);
			drawable = new BitmapDrawable(getResources(), bmp);
		}
		return drawable;
		
	}
	
	/**
	 * Tags the marker with its list index as title, its category id as snippet, and its list as
	 * sub-description, which later lookups parse back. The caller must invalidate the cluster
	 * afterwards.
	 */
	private MarkerPointText addMarker(int i, Point pointsDetails, Clustering cluster, boolean route){
		MarkerPointText poiMarker = new MarkerPointText(mMap, "" , getResources().getInteger(R.integer.text_size_marker), getResources().getInteger(R.integer.size_plus_marker));
		poiMarker.setPositionPixelsX(getResources().getInteger(R.integer.position_pixel_x));
		poiMarker.setTitle(i+"");
		poiMarker.setSnippet(pointsDetails.getCategoryId() + "");
		if(route)poiMarker.setSubDescription(sRoutePoint);
		else poiMarker.setSubDescription(sPoint);
		poiMarker.setPosition(Utils.getPoint(pointsDetails.getLocation()));
		if(isFlagRoute){
			poiMarker.setNumber(i+"");
			poiMarker.setIcon(routeObjectIconDrawable(i));
		}else{
			poiMarker.setIcon(mCategoryImageHashMap.get(Integer.parseInt(poiMarker.getSnippet())));
		}
		poiMarker.setOnMarkerPointTextClickListener(this);
		cluster.add(poiMarker);
		return poiMarker;
		
	}
	
	/**
	 * Appends the route before building the marker, so the captured index i must equal the route's
	 * position in mRoutesListForShow, as showRoutes' counter provides. A tap on the marker opens
	 * that route.
	 */
	private void addRouteMarker(final int i, Route route){
		mRoutesListForShow.add(route); 
		MarkerPointText poiMarker = new MarkerPointText(mMap, "" , getResources().getInteger(R.integer.text_size_marker), getResources().getInteger(R.integer.position_pixel_x));
		poiMarker.setPositionPixelsX(getResources().getInteger(R.integer.position_pixel_x));
		poiMarker.setTitle(i+"");
		poiMarker.setSubDescription(sRoute);
		poiMarker.setPosition(Utils.getPoint(route.getLocation()));
		poiMarker.setIcon(routeObjectIconDrawable(-1));
		poiMarker.setOnMarkerPointTextClickListener(new OnMarkerPointTextClick() {
			
			@Override
			public boolean onMarkerPointTextClick(MarkerPointText markerPointText, MapView mapView) {
				showRoute(mRoutesListForShow.get(i));
				return false;
			}
		});
		mRouteMarkerClusterer.add(poiMarker);
	}


	
	/**
	 * Uses update rather than insert, so the point is expected to already have its database key.
	 * The marker index is taken before the point is appended, so it matches the point's position:
	 * with 5 points the new one gets title "5" and sits at index 5.
	 */
	private void createPoint(){
		Point point = mCreatedPoint;
		mDaoSession.getPointDao().update(point);
		mMap.removeAllViews();
		addMarker(mPointsList.size(), point, mGridMarkerClusterer, false);
		mPointsList.add(point);
		mMap.getOverlays().clear();
		mGridMarkerClusterer.invalidate();
		mMap.getOverlays().add(mGridMarkerClusterer);
		myLocation();
		mMap.invalidate();
		mMap.getController().setCenter(Utils.getPoint(point.getLocation()));
		mMap.getController().setZoom(15);
		mCreatedPoint = new Point();
		mCrossClick = 0;
	}
	
	/**
	 * Frames two or more points with a 0.001-degree margin on each side. For example, latitudes
	 * 52.20 and 52.25 give north 52.251 and south 52.199. A single point is only centred, and a
	 * null or empty list changes nothing.
	 */
	private void zoomingToBounds(List<Point> pointList){
		if(pointList != null && pointList.size() > 1){
			double maxLat = Utils.getPoint(pointList.get(0).getLocation()).getLatitude();
			double minLat = maxLat;
			double minLng, maxLng, tempLng, tempLat;
			maxLng = Utils.getPoint(pointList.get(0).getLocation()).getLongitude();
			minLng = maxLng;
			for(Point point : pointList){
				tempLng = Utils.getPoint(point.getLocation()).getLongitude();
				tempLat = Utils.getPoint(point.getLocation()).getLatitude();
				if(tempLng < minLng) minLng = tempLng;
				else if(tempLng > maxLng) maxLng = tempLng;
				if(tempLat < minLat) minLat = tempLat;
				else if(tempLat > maxLat) maxLat = tempLat;
			}
			BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat + 0.001, maxLng + 0.001, minLat - 0.001, minLng - 0.001);
	        mMap.zoomToBoundingBox(boundingBox);
		}else if(pointList != null && pointList.size() == 1){
			mMap.getController().setCenter(Utils.getPoint(pointList.get(0).getLocation()));
		}
		
	}
	
	/**
	 * Dialog for one tapped point, built with the already loaded picture. Its constructor stores
	 * the marker in the activity's mMarker, which onMarkerPointTextClick compares on later taps.
	 */
	private class PointDialog extends DialogFragment implements View.OnClickListener{
		
		private final Bitmap mBmp;	
		private Point mPoint;
		private ImageButton mCameraButton;
		private ImageButton mInfoButton;
		private ImageButton mExitButton;
		private RelativeLayout mBackgroundLayout;
		private RelativeLayout mGradientLayout;
		private ImageView mPointImage;
		private TextView mPointTitle;
		
		public PointDialog(Bitmap bmp, Marker marker, int i){
			mBmp = bmp;
			mMarker = (MarkerPointText)marker;
			if(mMarker.getSubDescription().equals(sPoint)) mPoint = mPointsList.get(i);
			else mPoint = mPointsListOfRoutesForShow.get(i);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.point_map_dialog, container);
			// Removes the title bar and makes the window background transparent; button positions
			// come from integer resources.
			Window window = getDialog().getWindow();
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mCameraButton = (ImageButton)view.findViewById(R.id.camera_button);
			mCameraButton.setOnClickListener(this);
			mCameraButton.setX(getResources().getInteger(R.integer.gallery_icon_x));
			mCameraButton.setY(getResources().getInteger(R.integer.gallery_icon_y));
			mInfoButton = (ImageButton)view.findViewById(R.id.info_button);
			mInfoButton.setOnClickListener(this);
			mInfoButton.setX(getResources().getInteger(R.integer.info_icon_x));
			mInfoButton.setY(getResources().getInteger(R.integer.info_icon_y));
			mExitButton = (ImageButton)view.findViewById(R.id.exit_button);
			mExitButton.setOnClickListener(this);
			mExitButton.setX(getResources().getInteger(R.integer.exit_icon_x));
			mExitButton.setY(getResources().getInteger(R.integer.exit_icon_y));
			mGradientLayout = (RelativeLayout)view.findViewById(R.id.gradient_layout);
			mGradientLayout.setOnClickListener(this);
			mBackgroundLayout = (RelativeLayout)view.findViewById(R.id.point_map_relativelayout);
			mBackgroundLayout.setOnClickListener(this);
			mPointImage = (ImageView)view.findViewById(R.id.rounded_imageview);
			mPointImage.setImageBitmap(mBmp);
			mPointTitle = (TextView)view.findViewById(R.id.point_title);
			mPointTitle.setText(mPoint.getName().toUpperCase(Locale.getDefault()));
			return view;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Fills the point's API picture URLs from the database, then opens the gallery if any
			// picture source is non-empty; otherwise it shows a no-pictures dialog.
			case R.id.camera_button:
				if(!Utils.isNetworkAvailable(mContext)){
					Utils.dialog(mContext, getResources().getString(R.string.no_internet_connection));
					return;
				}
				Intent intent = new Intent(mContext, GalleryPointActivity.class);
				PictureDao pictureDao = mDaoSession.getPictureDao();
				List<Picture> picture = pictureDao.queryBuilder().where(PictureDao.Properties.PointId.eq(mPoint.getId())).list();
				List<String> picturesApiList = new ArrayList<String>();
				for (Picture pictureItem : picture) {
					picturesApiList.add(pictureItem.getUrl());
				}
				mPoint.setPicturesApi(picturesApiList);
				if(mPoint.getPicturesPoint().size() > 0){
					intent.putExtra("point", mPoint);
					startActivity(intent);
				}else if(mPoint.getPicturesApi().size() > 0){
					intent.putExtra("point", mPoint);
					startActivity(intent);
				}else if(mPoint.getMainPicture() != null && !mPoint.getMainPicture().isEmpty()){
					intent.putExtra("point", mPoint);
					startActivity(intent);
				}else if(mPoint.getPicturesUri() != null && mPoint.getPicturesUri().size() > 0){
					intent.putExtra("point", mPoint);
					startActivity(intent);
				}else{
					Utils.dialog(mContext, getResources().getString(R.string.no_pictures));
				}
				break;
			case R.id.info_button:
			case R.id.gradient_layout:
				// The distance is refreshed only for category points and only after a location fix
				// has arrived. The progress dialog stored here is dismissed in onStop.
				if(mLocation!= null && mMarker.getSubDescription().equals(sPoint)) mPoint.setDistance(new GeoPoint(Utils.getPoint(mPoint.getLocation())).distanceTo(new GeoPoint(mLocation)));
				Intent intent2 = new Intent(mContext, PointActivity.class);
				intent2.putExtra("point", mPoint);
				if(Utils.isNetworkAvailable(MapActivity.this)){
					mProgressDialog = Utils.progressDialog(MapActivity.this);
					startActivity(intent2);
				}else{
					Utils.dialog(MapActivity.this, getResources().getString(R.string.no_internet_connection));
				}
				break;
			case R.id.point_map_relativelayout:
			case R.id.exit_button:
				dismiss();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Chooses the picture URI on the calling thread, loads it synchronously in the background,
	 * then shows PointDialog.
	 */
	public class SetIconMarker extends AsyncTask<String, Void, Void> {
		
		private Bitmap mBitMap;
		private ProgressDialog mProgresDialog;
		private Point mPoint;
		private final MarkerPointText mMarkerPointText;
		private String mUri;
		
		public SetIconMarker(int i, MarkerPointText markerPointText){
			mMarkerPointText = markerPointText;
			if(markerPointText.getSubDescription().equals(sPoint)) mPoint = mPointsList.get(i);
			else mPoint = mPointsListOfRoutesForShow.get(i);
			// Picks the first available source in this order: main picture, API pictures, point
			// pictures, picture strings, picture URIs, and database pictures. It falls back to the
			// default drawable, which is also used when offline.
			if(Utils.isNetworkAvailable(mContext)){
				if(mPoint.getMainPicture() != null) mUri = mPoint.getMainPicture();
				else if(mPoint.getPicturesApi().size() > 0) 	mUri = mPoint.getPicturesApi().get(0);
				else if(mPoint.getPicturesPoint().size() > 0) 	mUri = mPoint.getPicturesPoint().get(0).getUrl();
				else if(mPoint.getPictures() != null && mPoint.getPictures().size() > 0) mUri = mPoint.getPictures().get(0);
				else if(mPoint.getPicturesUri() != null && mPoint.getPicturesUri().size() > 0 && mPoint.getPicturesUri().get(0).getUri() != null) mUri = mPoint.getPicturesUri().get(0).getUri();
				else{
					List<Picture> l = mDaoSession.getPictureDao().queryBuilder().where(PictureDao.Properties.PointId.eq(mPoint.getId())).list();
					if(l.size() > 0) mUri = l.get(0).getUrl();
					else mUri = "drawable://" + R.drawable.default_picture;
				}
			}else{
				mUri = "drawable://" + R.drawable.default_picture;
			}
			if(mUri.startsWith("/storage")) mUri = "file://" + mUri;
		}
	
		@Override
		protected Void doInBackground(String... params) {
			
			// Initialises the shared loader on first use and decodes at mSize by mSize.
			ImageSize targetSize = new ImageSize(mSize, mSize);
			if (!mImageLoader.isInited()) {
				mImageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
			}
			mBitMap = mImageLoader.loadImageSync(mUri, targetSize,
					mDisplayImageOptions);
			
			return null;
		}
	
		@Override
		protected void onPreExecute() {
			if(mProgresDialog == null || !mProgresDialog.isShowing()) mProgresDialog = Utils.progressDialog(mContext);
			super.onPreExecute();
		}
	
		@Override
		protected void onPostExecute(Void result) {
			if(mProgresDialog.isShowing()) mProgresDialog.dismiss();
			FragmentManager fragmentManager = getFragmentManager();
			// The marker title again supplies the index that PointDialog resolves in the list
			// chosen by the marker's tag.
			DialogFragment fragment = new PointDialog(mBitMap,mMarkerPointText,Integer.parseInt(mMarkerPointText.getTitle()));
			fragmentManager.beginTransaction().add(fragment, fragment.getTag()).commit();
		}
	}

	@Override
	protected void onStop() {
		// Dismisses a progress dialog left open, for example the one shown before PointActivity
		// starts.
		if(mProgressDialog != null) mProgressDialog.dismiss();
		super.onStop();
	}
	
	/**
	 * Lets the caller record whether the category objects have been downloaded, which
	 * onRouteButtonClick checks.
	 */
	public void setObjectsAreDownloaded(boolean flag){
		mObjectsAreDownloaded = flag;
	}
}
