/*
 * Shows one place or one route as a horizontally paged screen over a background image, with a
 * first-run tutorial overlay on top. onCreate picks the mode. With a "point" extra it tries to
 * refresh the point from the API and builds the pager from it. Otherwise it uses the "route"
 * extra. If that route is not stored locally, it fetches the route's objects one segment at a
 * time, chaining requests through onPointDownloaded until each segment has a point, and then hands
 * the list to the pager adapter. The database handle opened in onCreate backs the DAO session and
 * is closed in onDestroy, which also cancels a fetch that has not finished.
 */
package pl.pelvovik.activity;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pelvovik.adapters.PointPagerAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.interfaces.OnPointDownloaded;
import pl.pelvovik.interfaces.OnResultDownloaded;
import pl.pelvovik.models.Comments;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

@SuppressWarnings("deprecation")
public class PointActivity extends FragmentActivity implements View.OnClickListener, OnPointDownloaded, OnResultDownloaded {
    private Point mPoint;
    private Route mRoute;
    private SQLiteDatabase mSqlDatabase;
    private DaoSession mDaoSession;
    private RouteDao mRouteDao;
    private ImageView mBackgroundImageView;
    private ViewPager mPointViewPager;
    private PointPagerAdapter mPointPagerAdapter;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Read from the "can_download" extra, defaulting to false, and exposed through canDownload().
     */
    private boolean mCanDownload;
    /**
     * Counts points received in onPointDownloaded and doubles as the index of the next segment to
     * request, so it is incremented only there.
     */
    private int mPointsDownloaded = 0;
    private ApiConnect mApiConnect = new ApiConnect();
    private List<Point> mPointList = new ArrayList<Point>();
    /**
     * Holds the latest object request; each chained request replaces it, so onDestroy can cancel
     * only the one still running.
     */
    private AsyncTask<String, Void, String> mGetObjects;
    /**
     * Number of picture pages; the wrap-around edge positions and the offscreen page limit are
     * derived from it, so it is set before the adapter and listener are built.
     */
    private int mPictureCount = 0;
    private Tracker mTracker;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    private ImageButton menu_tutorial_button_next;
    private RelativeLayout overlayLayout;
    private ImageView tut1;
    private ImageView tut2;
    private ImageView tut3;
    private View main;

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_activity);

        mTracker = ((CityAnalitycsApp) getApplication()).getTracker();
        mTracker.setScreenName("Point_Activity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // One of "point" or "route" is expected; when the point extra is absent, the route branch
        // uses mRoute without a null check.
        mPoint = (Point) getIntent().getSerializableExtra("point");
        mRoute = (Route) getIntent().getSerializableExtra("route");
        mCanDownload = getIntent().getBooleanExtra("can_download", false);

        mPointViewPager = (ViewPager) findViewById(R.id.point_view_pager);
        mBackgroundImageView = (ImageView) findViewById(R.id.background_point);

        // The same database name is opened by ProfileActivity; the writable handle is kept in a
        // field so onDestroy can close it.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
        mSqlDatabase = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mSqlDatabase);
        mDaoSession = daoMaster.newSession();

        tut1 = (ImageView) findViewById(R.id.tut1);
        tut2 = (ImageView) findViewById(R.id.tut2);
        tut3 = (ImageView) findViewById(R.id.tut3);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayout);
        main = findViewById(R.id.point_view_pager);

        menu_tutorial_button_next = (ImageButton) findViewById(R.id.menu_tutorial_button_next);
        menu_tutorial_button_next.setOnClickListener(this);

        if (mPoint != null) {
            Point pointApi = null;
            // The favourite flag is saved before the point may be replaced by the API copy and
            // restored afterwards; only a non-zero value is carried over onto the downloaded
            // point.
            int favourite = 0;
            if (mPoint.getFavourite() != null) {
                favourite = mPoint.getFavourite();
            }

            // The request's result is used straight away; without a network, or when it returns
            // null, the point from the intent is kept and an error dialog is shown.
            if (Utils.isNetworkAvailable(this))
                pointApi = mApiConnect.getRouteObject(this, mPoint.getId(), mDaoSession);

            if (pointApi != null)
                mPoint = pointApi;
            else
                Utils.dialog(this, getResources().getString(R.string.error_download_objects));

            if (favourite != 0)
                mPoint.setFavourite(favourite);

            // With no API pictures, the DAO session is attached first so the point's local
            // pictures can be read; the first of them becomes the background, falling back to the
            // main picture when it is non-empty. Otherwise the first API picture is used.
            if (mPoint.getPicturesApi().size() == 0) {
                mPoint.setDaoSession(mDaoSession);
                if (mPoint.getPicturesPoint().size() > 0)
                    setUpBackground(mPoint.getPicturesPoint().get(0).getUrl());
                else if (mPoint.getMainPicture() != null && !mPoint.getMainPicture().isEmpty()) {
                    setUpBackground(mPoint.getMainPicture());
                }
            } else {
                if (mPoint.getPicturesApi() != null && mPoint.getPicturesApi().size() > 0)
                    setUpBackground(mPoint.getPicturesApi().get(0));
            }

            // mPictureCount is still 0 here, so the comparison reduces to taking the picture list
            // size when the list is non-empty.
            if (mPoint.getPictures() != null && mPoint.getPictures().size() > 0 && mPoint.getPictures().size() > mPictureCount)
                mPictureCount = mPoint.getPictures().size();

            mPointPagerAdapter = new PointPagerAdapter(getSupportFragmentManager(), mPoint, mPictureCount, mDaoSession);
        } else {
            // Route mode: a route already stored locally is shown directly. Otherwise only the
            // first segment's object is requested here, and onPointDownloaded requests the rest.
            mRouteDao = mDaoSession.getRouteDao();
            mRoute.setDaoSession(mDaoSession);
            if (mRoute.getMainPicture() != null)
                setUpBackground(mRoute.getMainPicture());
            if (isExistRoute()) {
                if (mRoute.getPictures() != null && mRoute.getPictures().size() > 0 && mRoute.getPictures().size() > mPictureCount)
                    mPictureCount = mRoute.getPictures().size();
                mPointPagerAdapter = new PointPagerAdapter(getSupportFragmentManager(), mRoute, mPictureCount, mDaoSession);
            } else {
                // Expects the route to have at least one segment. The request runs asynchronously
                // while the adapter is built from the route as it is now; the adapter is refreshed
                // once all points arrive.
                mGetObjects = mApiConnect.getObject(this, this, mRoute.getSegments().get(0).getRouteObjectId(), 0, true);

                if (mRoute.getPictures() != null && mRoute.getPictures().size() > 0 && mRoute.getPictures().size() > mPictureCount)
                    mPictureCount = mRoute.getPictures().size();
                mPointPagerAdapter = new PointPagerAdapter(getSupportFragmentManager(), mRoute, mPictureCount, mDaoSession);
            }
        }
        mPointViewPager.setAdapter(mPointPagerAdapter);
        // Keeps every page alive. For example, with 2 pictures the limit is 3 + 2 + 2 = 7,
        // covering positions 0 to 6 that the wrap logic uses.
        mPointViewPager.setOffscreenPageLimit(3 + mPictureCount + 2);

        mPointViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Jump between the edge pages so the pager wraps around
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    int currentPosition = mPointViewPager.getCurrentItem();

                    if (currentPosition == mPictureCount + 4) {
                        mPointViewPager.setCurrentItem(1, false);
                    } else if (currentPosition == 0) {
                        mPointViewPager.setCurrentItem(mPictureCount + 3,
                                false);
                    }
                }
            }
        });

        // Starts on position 1, the first real page, leaving position 0 as the left edge twin.
        mPointViewPager.setCurrentItem(1);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(PointActivity.this);
        // Once the tutorial has been finished, the overlay is hidden and made non-clickable so
        // touches reach the pager; ProfileActivity clears this flag to replay it.
        boolean mapTutorial = mPrefs.getBoolean("point_tutorial", false);

        if (mapTutorial) {
            tut1.setVisibility(View.GONE);
            main.setClickable(true);
            overlayLayout.setClickable(false);
            overlayLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onResume() {
        // Registers this activity with NetworkService before the network check on every resume.
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mSqlDatabase.close();
        // A fetch is cancelled only when it has not already finished.
        if (mGetObjects != null && mGetObjects.getStatus() != AsyncTask.Status.FINISHED) {
            mGetObjects.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPointDownloaded(Point point) {
        // Points are appended in arrival order, and each request is issued only after the previous
        // point arrives, so the list follows segment order. With 3 segments, the first point
        // brings the count to 1 and segment 1 is requested; the third brings it to 3, and the full
        // list is set on the route and the pages are refreshed.
        mPointsDownloaded++;
        mPointList.add(point);
        if (mPointsDownloaded == mRoute.getSegments().size()) {
            mRoute.setPointList(mPointList);
            mPointPagerAdapter.setRoute(mRoute);
            mPointPagerAdapter.notifyDataSetChanged();
        } else {
            mGetObjects = mApiConnect.getObject(this, this, mRoute.getSegments().get(mPointsDownloaded).getRouteObjectId(), 0, true);
        }
    }

    @Override
    public void onResultDownloaded(String result) {
        // Parses the JSON result into Comments, replaces the route's comment list and refreshes
        // the pages; it writes to mRoute, so it serves route mode.
        Gson gson = new Gson();
        Comments commentsDetails = gson.fromJson(result, Comments.class);
        mRoute.setCommentsDetailsList(Arrays.asList(commentsDetails.getComments()));
        mPointPagerAdapter.notifyDataSetChanged();
    }

    public boolean isExistRoute() {
        // A route counts as stored when a row with its id is found.
        Route storedRoute = mRouteDao.queryBuilder().where(RouteDao.Properties.Id.eq(mRoute.getId())).unique();
        if (storedRoute != null)
            return true;
        return false;
    }

    @Override
    public void onBackPressed() {
        // Position 1, the first real page, or the last attached child leaves the activity.
        // Position 0, the left edge, jumps to the third-last child. Any other page steps one back
        // with animation. The bounds use getChildCount, the number of attached page views, not the
        // adapter count.
        int currentPosition = mPointViewPager.getCurrentItem();
        if (currentPosition == 1 || currentPosition == mPointViewPager.getChildCount() - 1) {
            finish();
            super.onBackPressed();
        } else if (currentPosition == 0) {
            mPointViewPager.setCurrentItem(mPointViewPager.getChildCount() - 3, false);
        } else
            mPointViewPager.setCurrentItem(currentPosition - 1, true);
    }

    public void goToMapFragment() {
        Log.v("PointActivity", "goToMapFragment()");
        // Position 2 is treated as the map page; the jump is not animated.
        mPointViewPager.setCurrentItem(2, false);
    }

    public boolean canDownload() {
        return mCanDownload;
    }

    public void setUpBackground(String fileUrl) {
        String backgroundUrl = fileUrl;
        if (fileUrl.startsWith("/storage/"))
            backgroundUrl = "file://" + fileUrl;
        DisplayImageOptions options = Utils.getDisplayImageOptions();
        mImageLoader.displayImage(backgroundUrl, mBackgroundImageView, options);
    }

    public void refreshFragment() {
        // Public so other code can make the pager rebuild its pages after shared data changes.
        mPointPagerAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    @Override
    public void onClick(View v) {
        // Each press advances the tutorial one step: from image 1 to 2, then from 2 to 3, where
        // the button becomes a finish button. From 3 the overlay is dismissed and point_tutorial
        // is stored so the tutorial is skipped next time.
        switch (v.getId()) {
            case R.id.menu_tutorial_button_next:
                if (tut1.getVisibility() == View.VISIBLE) {
                    tut1.setVisibility(View.GONE);
                    tut2.setVisibility(View.VISIBLE);
                } else if (tut2.getVisibility() == View.VISIBLE) {
                    tut2.setVisibility(View.GONE);
                    tut3.setVisibility(View.VISIBLE);
                    menu_tutorial_button_next.setImageResource(R.drawable.finish);
                } else {
                    tut3.setVisibility(View.GONE);
                    main.setClickable(true);
                    overlayLayout.setClickable(false);
                    overlayLayout.setVisibility(View.INVISIBLE);
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(PointActivity.this);
                    mEditor = mPrefs.edit();
                    mEditor.putBoolean("point_tutorial", true);
                    mEditor.commit();
                }
                break;
        }
    }

}
