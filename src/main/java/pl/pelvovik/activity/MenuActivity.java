/*
 * Android screen that lists points and routes of one category in a pull-to-refresh pager, with a
 * sliding category menu drawn over it. onCreate reads the stored user id. Without one it clears
 * the Facebook session and opens MainActivity. With one it builds the pager list from the local
 * database through a DAO session and downloads through ApiConnect when that list is empty.
 * Download results come back through onObjectsDownload. Grid picks take effect only when the panel
 * collapses. The "PREFERENCE" file carries category and pager position from onPause to the next
 * onResume or onCreate.
 */
package pl.pelvovik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.SimplePanelSlideListener;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import pl.pelvovik.adapters.MenuAdapter;
import pl.pelvovik.adapters.RouteObjectsPagerAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.PullToRefreshViewPager;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * The activity is its own listener for button clicks, location changes, pull-to-refresh and
 * finished downloads, so each of those callbacks lands in a method below.
 */
@SuppressLint("NewApi")
public class MenuActivity extends FragmentActivity  implements OnClickListener,OnLocationChange,OnRefreshListener<ViewPager>, OnObjectsDownload {
	/**
	 * Assigned in onResume and used by the panel listener, which runs only after resume.
	 */
	private Activity mActivity;
	private View mMenuHandler;
	private ViewPager mPointsViewPager;
	private RouteObjectsPagerAdapter mPointsPagerAdapter;
	private PullToRefreshViewPager mPullToRefreshViewPager;
	private SlidingUpPanelLayout mSlidingUpPanelLayout;
	private View mainRelative;
	private ImageView tut1;
	private ImageView tut2;
	private ImageView tut3;
	private ImageView tut4;
	private RelativeLayout overlayLayout;
	private Button mMapButton;
	private Button mUserButton;
	private ImageButton menu_tutorial_button_next;

	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mSharedPreferencesEditor;
	private Editor mEditor;
	private SharedPreferences mPrefs;

	/**
	 * Category id whose objects the pager shows; CategoryUtil.ALL_ID means every category. It is
	 * saved under "category" in onPause.
	 */
	private int mCurrentCategory;
	private int mCurrentPosition;
	private DaoSession mDaoSession;
	private RouteDao mRouteDao;
	private PointDao mPointDao;
	private SQLiteDatabase mSqLiteDatabase;

	private Tracker mTracker;
	/**
	 * Set by a grid click that picks a different category, read when the panel collapses, and
	 * cleared by onCategoryChange.
	 */
	private boolean mCategoryChange =false;
	private List<Point> mAllPointsList = new ArrayList<Point>();
	private List<Route> mAllRoutesList = new ArrayList<Route>();
	/**
	 * The pager adapter and ApiConnect.getAll receive this same list instance, so it is cleared
	 * and refilled in place and never reassigned.
	 */
	private final List<AllObjects> mCurrentCategoryPointList = new ArrayList<AllObjects>();
	private MyLocationProvider mMyLocationProvider;
	public static int mColor = 6;
	private final String TAG = "MenuActivity";
	private CountDownTimer mCountDownTimer;
	/**
	 * Set only by onRefresh; the timer from counterTime polls its status.
	 */
	private AsyncTask<String, Void, String> mGetAllAsyncTask;
	/**
	 * Query fragment from getObjectWithout. It keeps its last value between calls and is rebuilt
	 * only when the current category is not ALL_ID.
	 */
	private String mWithoutObjects = "";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Log.e(TAG,"onCreate");
		Utils.setUpLanguage(this);
		super.onCreate(savedInstanceState);
		
		mSharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// -1 is the marker for no stored user.
		long id = mSharedPreferences.getLong("user_id",-1);
		// Opened before the branch, because the no-user branch closes it right away.
		openDatabase();
		
		if (id == -1) { //no user in SharePreferences so open login activity
			
			Intent intent = new Intent(this, MainActivity.class);
			mSharedPreferences.edit().putBoolean("run", true).commit();
			mSharedPreferences.edit().putLong("user_id",-1).commit();
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			// The activity finishes here. onDestroy checks isOpen, so it does not close the handle
			// a second time.
			mSqLiteDatabase.close();
			startActivity(intent);
			finish();
			
		}else{
			
			// Decode threads run below normal priority, LIFO order loads the most recently
			// requested image first, and disk cache files get MD5-based names.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
								.threadPriority(Thread.NORM_PRIORITY - 2) 
								.denyCacheImageMultipleSizesInMemory()
								.diskCacheFileNameGenerator(new Md5FileNameGenerator())
								.tasksProcessingOrder(QueueProcessingType.LIFO)
								.build();
			ImageLoader.getInstance().init(config);//ImageLoader config
			setContentView(R.layout.menu_activity);

			
			// Warns only when neither GPS nor network is available.
			if (!Utils.isGpsAvailable(this) && !Utils.isNetworkAvailable(this)) {
				Utils.dialog(this, getResources().getString(R.string.error_geolocalization));
			}

			// Restores what onPause saved, falling back to all categories and the first page.
			mCurrentCategory = mSharedPreferences.getInt("category",
					CategoryUtil.ALL_ID); //get last category
			mCurrentPosition = mSharedPreferences.getInt("position", 0);//get current position
			
			//init DAO
			mPointDao = mDaoSession.getPointDao();
			mRouteDao = mDaoSession.getRouteDao();
			mAllPointsList = mPointDao.loadAll();
			mAllRoutesList = mRouteDao.loadAll();

			mMenuHandler = findViewById(R.id.menu_handler);
			GridView menuContent = (GridView) findViewById(R.id.menu_content);
			mUserButton = (Button) findViewById(R.id.user_btn);
			mMapButton = (Button) findViewById(R.id.map_btn);
			menu_tutorial_button_next = (ImageButton) findViewById(R.id.menu_tutorial_button_next);
			mMapButton.setOnClickListener(this);
			mUserButton.setOnClickListener(this);
			menu_tutorial_button_next.setOnClickListener(this);
			// Button colours start from the first stored point's category, else the first route's,
			// else the fixed id 6.
			if(mAllPointsList.size()>0)
				changeColor(mAllPointsList.get(0).getCategoryId());
			else if(mAllRoutesList.size()>0)
				changeColor(mAllRoutesList.get(0).getCategoryId());
			else
				changeColor(6);
			
			
			mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			        
			tut1 = (ImageView) findViewById(R.id.tut1);
			tut2 = (ImageView) findViewById(R.id.tut2);
			tut3 = (ImageView) findViewById(R.id.tut3);
			tut4 = (ImageView) findViewById(R.id.tut4);

			overlayLayout= (RelativeLayout) findViewById(R.id.overlayLayout);
			mainRelative = findViewById(R.id.mainRelative);
			mMenuHandler.setBackgroundColor(CategoryUtil.getInstance(this).getColors()
					.get(mCurrentCategory));//set color in menu
					
			menuContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Grid items are category ids. A click only records the choice; the list is
					// rebuilt when the panel finishes collapsing.
					int tempCategory = (Integer) parent.getItemAtPosition(position);
					if(tempCategory != mCurrentCategory) {
						mCurrentCategory = tempCategory;
						mCategoryChange = true;
					}
					// Collapsing leads to onPanelCollapsed, which applies a recorded category
					// change.
					mSlidingUpPanelLayout.collapsePane();
				}
			});
			menuContent.setAdapter(new MenuAdapter(this));
			
			
			mPullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.news_view_pager);
			mPullToRefreshViewPager.setOnRefreshListener(this);
			mPointsViewPager = mPullToRefreshViewPager.getRefreshableView();
			
			//create adapter and attach to viewpager
			mPointsPagerAdapter = new RouteObjectsPagerAdapter(getSupportFragmentManager(),mCurrentCategoryPointList,this);
			mPointsViewPager.setAdapter(mPointsPagerAdapter);
			// In onCreate mTracker and mMyLocationProvider are still null, because onResume sets
			// them. So this first build sends no analytics event and computes no distances.
			onCategoryChange();
			
			mPointsViewPager.setOnPageChangeListener(new OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state) {
					// While a swipe settles, the buttons take the colour of the current item's
					// category.
					if(state == ViewPager.SCROLL_STATE_SETTLING) {
						AllObjects p = mCurrentCategoryPointList.get(mPointsViewPager.getCurrentItem());
						changeColor(p.getCategoryId());
					}	
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) { }

				@Override
				public void onPageSelected(int arg0) { }
			});
			
			//Ui variables
			final View pageIndicator = findViewById(R.id.news_page_indicator);
			final ImageView closeIconImageView = (ImageView) findViewById(R.id.menu_close_icon);

			//sliding layout settings
			mSlidingUpPanelLayout.setDragView(mMenuHandler);
			mSlidingUpPanelLayout.setOverlayed(true);
			mSlidingUpPanelLayout.setPanelSlideListener(new SimplePanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {
					// Any offset above zero, even a partial drag, hides both views. At zero only
					// the close icon comes back; onPanelCollapsed restores the page indicator.
					if(slideOffset > 0.0f ) {
						closeIconImageView.setVisibility(View.GONE);//hide close icon
						pageIndicator.setVisibility(View.GONE); //hide page indicator
					}  else {
						closeIconImageView.setVisibility(View.VISIBLE); //show close icon
					}
				}
				@Override
				public void onPanelCollapsed(View panel) {

					// For ALL_ID the colours are left as the pages set them through changeColor.
					if(mCurrentCategory != CategoryUtil.ALL_ID) { //change menu color to current category color
						CategoryUtil categoryUtil = CategoryUtil.getInstance(mActivity);
						mMenuHandler.setBackgroundColor(categoryUtil.getColors().get(mCurrentCategory));
						updateButtonsImages();
					}
					
					pageIndicator.setVisibility(View.VISIBLE); //show page indicator
					if(mCategoryChange) {
						onCategoryChange();
					}
				}
			});
			//tutorial
			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);//create Shared preferences to check is it first use
			// The flag defaults to false, so the tutorial overlay stays up until the last tutorial
			// step stores true. This flag lives in the default preferences, not in the
			// "PREFERENCE" file.
			boolean tutorial = mPrefs.getBoolean("menu_tutorial", false);
			if(tutorial){
				tut1.setVisibility(View.GONE);
				mainRelative.setClickable(true);
				overlayLayout.setClickable(false);
				overlayLayout.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	/**
	 * Each call creates a new session, on the database handle this activity already holds when it
	 * is open. onDestroy closes it, so downloads still running over a pause keep their session.
	 */
	private void openDatabase(){
		// An open handle is reused; a new one is opened only when none exists or it was closed.
		if (mSqLiteDatabase == null || !mSqLiteDatabase.isOpen()) {
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
			mSqLiteDatabase = helper.getWritableDatabase();
		}
		// The session is new on every call, so callers fetch the DAOs again afterwards.
		DaoMaster daoMaster = new DaoMaster(mSqLiteDatabase);
		mDaoSession = daoMaster.newSession();
	}
	@Override
	public void onBackPressed() {
		// Back first collapses an expanded menu. Only a second press with the panel collapsed
		// leaves.
		if(mSlidingUpPanelLayout.isExpanded()) { //if panel is expanded on backpress collapse panel
			mSlidingUpPanelLayout.collapsePane();
		}else{ //if panel is collapsed close application
				super.onBackPressed();
		        // After the default back handling the whole process is ended.
		        System.exit(0);//close application
		}
	}
	
    
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.map_btn:
				// The map screen requires a network connection and receives the current category
				// as an extra.
				if(Utils.isNetworkAvailable(this)){
					Intent intent = new Intent(this, MapActivity.class);
					intent.putExtra("category", mCurrentCategory); //write to extra current category and start Map Activity
					startActivity(intent);
				}else{
					Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
				}
				break;
			case R.id.user_btn:	
				Intent intent = new Intent(this, ProfileActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_tutorial_button_next:
				// Each press moves the tutorial on by one image, from tut1 through tut4. The move
				// to tut4 swaps the button image. The press after that hides the overlay and
				// stores "menu_tutorial", so onCreate skips the tutorial from then on.
				if(tut1.getVisibility() == View.VISIBLE) {
					tut1.setVisibility(View.GONE);
					tut2.setVisibility(View.VISIBLE);
				}else if(tut2.getVisibility() == View.VISIBLE) {
					tut2.setVisibility(View.GONE);
					tut3.setVisibility(View.VISIBLE);
				}else if(tut3.getVisibility() == View.VISIBLE) {
					tut3.setVisibility(View.GONE);
					tut4.setVisibility(View.VISIBLE);
					menu_tutorial_button_next.setImageResource(R.drawable.finish); 
				}else{
					tut4.setVisibility(View.GONE);
					mainRelative.setClickable(true);
					overlayLayout.setClickable(false);
					overlayLayout.setVisibility(View.INVISIBLE);
					mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					mEditor = mPrefs.edit();
					mEditor.putBoolean("menu_tutorial", true);
					mEditor.commit();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);//Check Connection
		
		// Rebuilds the grid adapter and reloads the label from resources, so text chosen in
		// another screen shows on return.
		changeLanguage();
		
		mActivity = this;
		mTracker = ((CityAnalitycsApp) getApplication()).getTracker();
		mTracker.setScreenName("Menu_Activity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// A new session reloads both lists as they are stored now.
		openDatabase();
		mPointDao = mDaoSession.getPointDao();
		mRouteDao = mDaoSession.getRouteDao();
		mAllPointsList = mPointDao.loadAll();
		mAllRoutesList = mRouteDao.loadAll();
		
		// A fresh provider is created on each resume and stopped in onPause, with this activity as
		// its listener.
		mMyLocationProvider = new MyLocationProvider(this);//init our location provider
		mMyLocationProvider.setListener(this);//set listener for location changes
		mMyLocationProvider.setLocationUpdateMinDistance(10.0f);
		mMyLocationProvider.setLocationUpdateMinTime(10000L);
		mMyLocationProvider.startLocationProvider(null); //start location provider
		
		mCurrentCategory = mSharedPreferences.getInt("category", CategoryUtil.ALL_ID);
		mCurrentPosition = mSharedPreferences.getInt("position", 0);
		// Only a specific category rebuilds the list here. For ALL_ID the list from onCreate or
		// from the last download is kept.
		if(mCurrentCategory != CategoryUtil.ALL_ID) {
			onCategoryChange();
		}
		// Runs after any rebuild, because onCategoryChange resets the pager to item 0. This
		// restores the saved page.
		mPointsViewPager.setCurrentItem(mCurrentPosition);
		mPointsPagerAdapter.notifyDataSetChanged();
	}
	
	private void changeLanguage() {
		GridView menuContent = (GridView) findViewById(R.id.menu_content);
		menuContent.setAdapter(new MenuAdapter(this));
		((TextView) findViewById(R.id.categories_label)).setText(R.string.categories);
		mPointsPagerAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		// The pager page and the category are committed here, so onResume and onCreate can restore
		// them.
		mSharedPreferencesEditor = getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit(); 
		mSharedPreferencesEditor.putInt("position", mPointsViewPager.getCurrentItem());
		mSharedPreferencesEditor.putInt("menu position", mCurrentCategory);
		mSharedPreferencesEditor.putInt("category", mCurrentCategory);
		mSharedPreferencesEditor.commit();
		// Location callbacks stop reaching this activity while it is paused; onResume starts a new
		// provider.
		mMyLocationProvider.setListener(null);
		mMyLocationProvider.stopLocationProvider();
		super.onPause();	
	}

	@Override
	protected void onDestroy() {
		// Closes the handle opened by openDatabase, unless the no-user branch in onCreate already
		// did.
		if (mSqLiteDatabase.isOpen()) {
			mSqLiteDatabase.close();
		}
		super.onDestroy();
	}

	public void onLocationChanged(Location location) {
		updateDistance(location);
	}
	
	/**
	 * Clears the shared list, refills it for mCurrentCategory, hands it to the adapter and returns
	 * to the first page. Any exception is logged, not thrown.
	 */
	private void onCategoryChange() { //action on category change
		try {
			if(mTracker!=null)
				mTracker.send(new HitBuilders.EventBuilder().setAction("Change category ")
		        .setLabel("Category id: " + mCurrentCategory).build());
			
			RouteObjectsPagerAdapter adapter= (RouteObjectsPagerAdapter) mPointsViewPager.getAdapter();
			mCurrentCategoryPointList.clear();//clear all current points
			setCurrentCategoryList(mCurrentCategory);//set all points with current category id
			try {
				adapter.setPoints(mCurrentCategoryPointList);//set new points
				adapter.notifyDataSetChanged();//notify adapter that category changed
			} catch (Exception e) {
				Log.e(TAG,"Adapter exp: " + e.toString());
			}
			mCategoryChange = false;
			mPointsViewPager.setCurrentItem(0);//reset viewpager to the first item
			// Distances are filled in only once onResume has created the provider.
			if(mMyLocationProvider != null) {//update distance if location provider is initialized
				updateDistance(mMyLocationProvider.getLastKnownLocation());
			}
		} catch(Exception ex) {
			Log.e(TAG,"exp: " + ex.getMessage());
		}
	}

	/**
	 * For a specific category, the objects already shown are sent as exclusions. The 10-second
	 * watchdog starts first. Its first tick is posted to the main thread and runs after this
	 * method returns, by which time mGetAllAsyncTask holds the new task.
	 */
	public void onRefresh(PullToRefreshBase<ViewPager> refreshView) {//pull to refresh listener
		if (Utils.isNetworkAvailable(this)) {
			ApiConnect apiConnect= new ApiConnect();
			if (mCurrentCategory != CategoryUtil.ALL_ID){mWithoutObjects = getObjectWithout(mCurrentCategory);}
			counterTime();
			Log.v(TAG,"getAll from cat: " + mCurrentCategory);
			mGetAllAsyncTask = apiConnect.getAll(this,mCurrentCategory,mPullToRefreshViewPager,mCurrentCategoryPointList,
					mPointsViewPager,this,mWithoutObjects,mDaoSession);
		}else{
			Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
			// Without network the pull animation is stopped here, because no download will end it.
			mPullToRefreshViewPager.onRefreshComplete();
		}
	}

	private void setUpSlidingUpPanel() { }

	/**
	 * For each object that has a location, stores the osmdroid distance in metres between it and
	 * the given fix. With a null fix no distance changes, but the adapter is still notified.
	 */
	public void updateDistance(Location lastLocation) {
		for(int i=0; i < mCurrentCategoryPointList.size(); i++) {
			AllObjects point = mCurrentCategoryPointList.get(i);
			if(point.getLocation() != null && lastLocation != null) {
				GeoPoint start = Utils.getPoint(point.getLocation());	          	
				GeoPoint end = new GeoPoint(lastLocation);	          	
				int dist = start.distanceTo(end);
				point.setDistance(dist);
			}
		}	
		mPointsViewPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Called by the download. On success, for ALL_ID with fewer than 11 objects (for example 4),
	 * the buttons take the first object's category colour, and distances are updated when a fix is
	 * known. A failed download on an empty list shows the no-points dialog.
	 */
	public void onObjectsDownload(Boolean downloaded) {
		if (downloaded){
			Log.v(TAG,"downloaded: "+downloaded);
			if (mCurrentCategory==CategoryUtil.ALL_ID && mCurrentCategoryPointList.size()<11){
				changeColor((mCurrentCategoryPointList.get(0).getCategoryId()));
			}
			if (mMyLocationProvider.getLastKnownLocation() != null){			
				updateDistance(mMyLocationProvider.getLastKnownLocation());
			}
		}else if (mCurrentCategoryPointList.size()==0){
			Utils.dialog(this,getResources().getString(R.string.no_points_in_current_category));
		}
		// A pull-triggered load refreshes the pages. Then a background thread waits 300 ms and
		// moves the pager forward one page on the UI thread.
		if (mPullToRefreshViewPager.isRefreshing()){ 
			mPointsViewPager.getAdapter().notifyDataSetChanged();
			
			new Thread(new Runnable() {
		         public void run() {
		        	try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run(){
							getNext();
						}
					});
		         }
		    }).start();

		}
		
	}
	/**
	 * Appends to the shared list without clearing it; onCategoryChange clears it first. Stored
	 * objects are used for a specific category, or for ALL_ID when offline. Online, ALL_ID skips
	 * the database and downloads whenever the list is empty.
	 */
	public void setCurrentCategoryList(int categoryId) {
		
		if(categoryId != CategoryUtil.ALL_ID || (categoryId == CategoryUtil.ALL_ID && !Utils.isNetworkAvailable(this))) {
			// Points are queried again through the current session. Routes come from
			// mAllRoutesList, loaded in onCreate or onResume.
			mAllPointsList = mDaoSession.getPointDao().queryBuilder().list();
			for(Point item: mAllPointsList) {
				try {
					// Each point has its own try, so one failing point is logged and skipped while
					// the rest are still added.
					if(item.getCategoryId() == categoryId || categoryId == CategoryUtil.ALL_ID) { //finds all objects with corresponding category id and adds it to current category list
						String pictureUrl;
						
						if (item.getPicturesPoint().size() > 0) {pictureUrl=item.getPicturesPoint().get(0).getUrl();}
						else {pictureUrl=item.getMainPicture();}
						// Points use object type 1 and routes type 0. The picture is the first
						// gallery picture, else the main picture. Distance starts at 0 until
						// updateDistance runs.
						mCurrentCategoryPointList.add(new AllObjects(item.getId(),item.getName(),pictureUrl,item.getLocation(),item.getCategoryId(),0,"",1));
					}
				} catch(Exception ex) {
					Log.e(TAG,"exp: " + ex.getMessage());
				}
			}	
			for(Route route: mAllRoutesList) {
				if(route.getCategoryId()==categoryId || categoryId==CategoryUtil.ALL_ID) {
					String pictureUrl;
					if (route.getPictures().size() > 0) {pictureUrl=route.getPictures().get(0).getUrl();}
					else {pictureUrl="";}
					mCurrentCategoryPointList.add(new AllObjects(route.getId(),route.getTitle(),pictureUrl,route.getLocation(),route.getCategoryId(),0,"",0));
				}
			}
		}
		try {
			// A download starts only when nothing matched locally. Offline, the user sees the
			// no-points dialog instead.
			if(mCurrentCategoryPointList.size() == 0){
				if (Utils.isNetworkAvailable(this)) {
					if (mCurrentCategory != CategoryUtil.ALL_ID){mWithoutObjects = getObjectWithout(categoryId);}
					ApiConnect apiConnect= new ApiConnect();
					try {
						Log.v(TAG,"getAll from cat: " + categoryId);
						// The download runs in the background and fills the list when it ends. No
						// refresh view is passed because this load was not started by a pull.
						apiConnect.getAll(this, categoryId,null,mCurrentCategoryPointList,mPointsViewPager,this,mWithoutObjects,mDaoSession);
					}catch (Exception e){
						Log.e(TAG,"exp: " + e.getMessage());
					}
				}else{
					Utils.dialog(this,getResources().getString(R.string.no_points_in_current_category));
				}
			}
			
		}catch(Exception e) {
			Log.e(TAG,"exp: " + e.getMessage());
		}
	}
	/**
	 * Builds one indexed pair per object of category cat. The index counts only the matching
	 * objects. Example: ids 12 (type 1) and 7 (type 0) give
	 * "&excludedId[0].Id=12&excludedId[0].ObjectType=1&excludedId[1].Id=7&excludedId[1].ObjectType=0".
	 */
	public String getObjectWithout(int cat){
		String id="";
		int i=0;
		for(AllObjects item : mCurrentCategoryPointList) {
			if (item.getCategoryId()==cat) {
				id += "&excludedId[" + i + "].Id=" + item.getObjectId() + "&excludedId[" + i + "].ObjectType=" + item.getObjectType();
				i++;
			}
		}
		Log.v(TAG,id);
		return id;
	}
	/**
	 * Ten-second watchdog ticking every second. A tick that finds the task FINISHED cancels the
	 * timer. At the end, a task still RUNNING is cancelled, the pull animation is stopped and an
	 * error dialog is shown.
	 */
	public void counterTime(){
		mCountDownTimer = new CountDownTimer(10000, 1000) {

		     public void onTick(long millisUntilFinished) {
		    	 if (mGetAllAsyncTask.getStatus()==Status.FINISHED){
		    		 mCountDownTimer.cancel();
		    	 }
		     }

		     public void onFinish() {

		    	 if (mGetAllAsyncTask.getStatus()==Status.RUNNING){
		    		 mGetAllAsyncTask.cancel(true);
		    		 mPullToRefreshViewPager.onRefreshComplete();
		    		 Utils.dialog(MenuActivity.this, getResources().getString(R.string.error_download_objects));
		    	 }
		    	 
		     }
		  }.start();
	}
	
	/**
	 * Colours the menu handle and gives both buttons a pressed and an unpressed drawable for
	 * mCurrentCategory. API 16 and up use setBackground; older versions use setBackgroundDrawable.
	 */
	private void updateButtonsImages(){	
		CategoryUtil categoryUtil = CategoryUtil.getInstance(this);
		mMenuHandler.setBackgroundColor(CategoryUtil.getInstance(this).getColors().get(mCurrentCategory));

		StateListDrawable mapButtonDrawable = new StateListDrawable(); 
		mapButtonDrawable.addState(new int[] {-android.R.attr.state_pressed}, 
				getResources().getDrawable(categoryUtil.getMapButtons().get(mCurrentCategory))); 
		mapButtonDrawable.addState(new int[] {android.R.attr.state_pressed}, 
				getResources().getDrawable(categoryUtil.getFocusedMapButtons().get(mCurrentCategory))); 


		StateListDrawable userButtonDrawable = new StateListDrawable(); 
		userButtonDrawable.addState(new int[] {-android.R.attr.state_pressed}, 
				getResources().getDrawable(categoryUtil.getUserButtons().get(mCurrentCategory))); 
		userButtonDrawable.addState(new int[] {android.R.attr.state_pressed}, 
				getResources().getDrawable(categoryUtil.getFocusedUserButtons().get(mCurrentCategory))); 
		

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mMapButton.setBackground(mapButtonDrawable);
			mUserButton.setBackground(userButtonDrawable);
		}else {
			mMapButton.setBackgroundDrawable(mapButtonDrawable);
			mUserButton.setBackgroundDrawable(userButtonDrawable);
		}
	}
	
	/**
	 * Same look as updateButtonsImages, but for the given category id, so pages and downloads can
	 * recolour without changing mCurrentCategory. The map button's background is set twice; the
	 * later drawable is the one that stays.
	 */
	public void changeColor(int idCategory) {
		
		mMenuHandler.setBackgroundColor(CategoryUtil.getInstance(this).getColors().get(idCategory));
		CategoryUtil categoryUtil = CategoryUtil.getInstance(this);
		StateListDrawable drawable = new StateListDrawable(); 
		drawable.addState(new int[] {-android.R.attr.state_pressed}, 
		        getResources().getDrawable(categoryUtil.getUserButtons().get(idCategory))); 
		drawable.addState(new int[] {android.R.attr.state_pressed}, 
		        getResources().getDrawable(categoryUtil.getFocusedUserButtons().get(idCategory))); 

		StateListDrawable mapDrawable = new StateListDrawable(); 
		mapDrawable.addState(new int[] {-android.R.attr.state_pressed}, 
		        getResources().getDrawable(categoryUtil.getMapButtons().get(idCategory))); 
		mapDrawable.addState(new int[] {android.R.attr.state_pressed}, 
		        getResources().getDrawable(categoryUtil.getFocusedMapButtons().get(idCategory))); 

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mUserButton.setBackground(drawable);
			mMapButton.setBackground(mapDrawable);
		}else {
			mMapButton.setBackgroundDrawable(mapDrawable);
			mUserButton.setBackgroundDrawable(drawable);
		}
		

		StateListDrawable drawable2 = new StateListDrawable(); 

		drawable2.addState(new int[] {-android.R.attr.state_pressed}, 
		        getResources().getDrawable(categoryUtil.getMapButtons().get(idCategory))); 
		drawable2.addState(new int[] {android.R.attr.state_pressed}, 
		        getResources().getDrawable(categoryUtil.getFocusedMapButtons().get(idCategory))); 


		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mMapButton.setBackground(drawable2);
		}else {
			mMapButton.setBackgroundDrawable(drawable2);
		}

	}

	/**
	 * Scrolls forward one page with animation. On the last page ViewPager clamps the index, so the
	 * pager stays where it is.
	 */
	public void getNext() {
		if (mPointsViewPager.getCurrentItem()<=mPointsViewPager.getAdapter().getCount()){
			mPointsViewPager.setCurrentItem(mPointsViewPager.getCurrentItem()+1,true);
		}
	}
}
