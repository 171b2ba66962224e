/*
 * Shows one point or route as a card with a title, category label, distance and background image,
 * and opens the object's detail screen when the title box is clicked. onCreateView reads an
 * AllObjects from the "point" argument, opens a greenDAO session on the local database and sizes
 * the title box from the screen size. On a click, type 1 looks up a local Point and opens it, or
 * else downloads it through ApiConnect, which calls back onPointDownloaded. Any other type is
 * fetched as a route and reported to onRouteDownloaded. Both callbacks lead into goToActivity,
 * whose progress dialog is dismissed in onStop, and the database opened in onCreateView is closed
 * in onDestroyView.
 */
package pl.pelvovik.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.dao.DaoException;

import java.util.List;

import pl.pelvovik.activity.MenuActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.interfaces.OnPointDownloaded;
import pl.pelvovik.interfaces.OnRouteDownloaded;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

@SuppressLint("NewApi")
public class RouteObjectFragment extends Fragment implements OnPointDownloaded, OnRouteDownloaded {
    private ImageView mBackgroundImageView;
    /**
     * Holds this fragment so the anonymous click listener can pass it to getRoute as the route
     * callback.
     */
    private OnRouteDownloaded mOnRouteDownloaded;
    private TextView mCategoryLabel;
    private TextView mDistanceLabel;
    private TextView mPlaceLabel;
    private final ImageLoader mImageLoader = ImageLoader.getInstance();
    private FragmentActivity mActivity;
    /**
     * Set only by goToActivity when online and dismissed in onStop.
     */
    private ProgressDialog mProgressDialog;
    private AllObjects mAllObject;
    /**
     * Opened in onCreateView and closed in onDestroyView, so it is valid only while the view
     * exists.
     */
    private SQLiteDatabase mSqlDatabase;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Precondition: the arguments bundle must hold a Serializable AllObjects under "point", or
        // the cast and the later field reads fail.
        Bundle bundle = getArguments();
        mAllObject = (AllObjects) bundle.getSerializable("point");
        View rootView = inflater.inflate(R.layout.route_object_fragment, container, false);
        mOnRouteDownloaded = this;
        assert rootView != null;
        mBackgroundImageView = (ImageView)rootView.findViewById(R.id.background_route_object);
        mActivity = getActivity();
        DisplayImageOptions options = Utils.getDisplayImageOptions();
        LinearLayout contentRouteLinearLayout = (LinearLayout)rootView.findViewById(R.id.title_box);
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "ogarnij-miasto-db", null);
        mSqlDatabase = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(mSqlDatabase);
        DaoSession daoSession = daoMaster.newSession();
        // Declared final so the click listener can capture these DAOs.
        final PointDao pointDao = daoSession.getPointDao();
        final RouteDao routeDao = daoSession.getRouteDao();
        contentRouteLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Object type 1 means a point; any other value is handled as a route.
                if(mAllObject.getObjectType()==1)
                {
                    Point point = null;
                    try {
                        // uniqueOrThrow throws DaoException when no row matches; the catch leaves
                        // point null so the download path below runs.
                        point = pointDao.queryBuilder()
                                .where(PointDao.Properties.Id.eq(mAllObject.getObjectId())).uniqueOrThrow();
                    } catch (DaoException e) {
                        Log.e("RouteObjectFragment", e.getMessage());
                    }
                    if(point == null){
                        // A point missing locally is fetched only when online; the result comes
                        // back in onPointDownloaded.
                        if (Utils.isNetworkAvailable(getActivity())) {
                            ApiConnect apiConnect = new ApiConnect();
                            apiConnect.getObject(getActivity(),RouteObjectFragment.this, mAllObject.getObjectId(), 1);
                        } else {
                            Utils.dialog(getActivity(), getResources().getString(R.string.no_internet_connection));
                        }
                    }else{
                        goToActivity(point,null);
                    }
                }else{
                    Route route = routeDao.queryBuilder()
                            .where(RouteDao.Properties.Id.eq(mAllObject.getObjectId())).unique();
                    // Routes are requested from the API on every click when online, and the result
                    // arrives in onRouteDownloaded.
                    if (Utils.isNetworkAvailable(getActivity())) {
                        ApiConnect apiConnect = new ApiConnect();
                        apiConnect.getRoute(getActivity(), mAllObject.getObjectId(),mOnRouteDownloaded);
                    } else {
                        Utils.dialog(getActivity(), getResources().getString(R.string.no_internet_connection));
                    }
                }
            }

        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        View titleBox = rootView.findViewById(R.id.title_box);
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) titleBox.getLayoutParams();
        // Example: on a 1080x1920 screen the box is 972 px wide and 384 px high, with a 480 px top
        // margin.
        box.width = (int) (width * 0.90);
        box.height = (int) (height * 0.20);
        box.topMargin = (int) (height * 0.25);
        titleBox.setLayoutParams(box);
        ImageView imageDistance = (ImageView)rootView.findViewById(R.id.distance_icon);
        mDistanceLabel = (TextView)rootView.findViewById(R.id.distance_label);
        ViewGroup.LayoutParams distanceIconParams = imageDistance.getLayoutParams();
        // The distance icon is a square at 35% of the box height, so a 384 px box gives a 134 px
        // icon.
        distanceIconParams.height = (int) (box.height*0.35);
        distanceIconParams.width = (int) (box.height*0.35);
        imageDistance.setLayoutParams(distanceIconParams);
        // The distance is shown only with geolocation enabled; otherwise the label keeps its
        // layout text.
        if(Utils.isGeoLocalizationEnabled(getActivity()))
        {
            mDistanceLabel.setText(Utils.distance(Integer.valueOf(mAllObject.getDistance()),getActivity()));
        }
        mCategoryLabel = (TextView)rootView.findViewById(R.id.category_label);
        mPlaceLabel = (TextView)rootView.findViewById(R.id.place_label);
        mPlaceLabel.setTypeface(null, Typeface.BOLD);
        if(mAllObject!=null)
        {
            mPlaceLabel.setText(mAllObject.getTitle());
            // The category id indexes CategoryUtil's list of string resource ids, and the same id
            // is stored in the static MenuActivity.mColor.
            mCategoryLabel.setText(getString(CategoryUtil.getInstance(getActivity().getApplicationContext()).getCategoriesText().get(mAllObject.getCategoryId())));
            MenuActivity.mColor = mAllObject.getCategoryId();
            // Image sources are tried in order: the object's own URI, then for points the main
            // picture, then the first entry of the point's picture list, then the first stored
            // Picture row linked by PointId. A route without a URI gets no image.
            if(mAllObject.getImageUri()!=null && !mAllObject.getImageUri().isEmpty())
            {
                mImageLoader.displayImage(mAllObject.getImageUri(), mBackgroundImageView, options);
            }else if(mAllObject.ObjectType == 1) {
                Point point = pointDao.queryBuilder().where(PointDao.Properties.Id.eq(mAllObject.ObjectId)).unique();
                // the point may not be stored locally yet
                if (point != null) {
                    PictureDao pictureDao = daoSession.getPictureDao();
                    List<Picture> pictures = pictureDao.queryBuilder().where(PictureDao.Properties.PointId.eq(point.getId())).list();
                    if (point.getMainPicture() !=null) {
                        mImageLoader.displayImage(point.getMainPicture(), mBackgroundImageView, options);
                    }else if(point.getPictures() != null && point.getPictures().size() > 0) {
                        mImageLoader.displayImage(point.getPictures().get(0), mBackgroundImageView, options);

                    } else if (pictures.size() > 0) {
                        mImageLoader.displayImage(pictures.get(0).getUrl(), mBackgroundImageView, options);
                    }
                }
            }

        }

        return rootView;
    }

    /**
     * Opens PointActivity with one of point or route; point wins when both are given, and
     * route must be non-null otherwise. The screen view is sent even when offline.
     */
    public void goToActivity(Point point, Route route) {
        // The hosting application must be a CityAnalitycsApp, or this cast throws.
        Tracker tracker = ((CityAnalitycsApp) mActivity.getApplication()).getTracker();
        tracker.setScreenName("Favourite_Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // When offline, nothing opens and only the no-connection dialog is shown.
        if (Utils.isNetworkAvailable(getActivity())) {
            // Kept in a field so onStop can dismiss it once PointActivity covers this screen.
            mProgressDialog = Utils.progressDialog(getActivity());
            Intent intent = new Intent(getActivity(), PointActivity.class);
            if (point != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setAction("Show object ")
                        .setLabel("Point id: " + point.getId()).build());
                intent.putExtra("point", point);
                // Both branches send can_download as true; the only difference is the "point" or
                // "route" extra.
                intent.putExtra("can_download", true);

            } else {
                tracker.send(new HitBuilders.EventBuilder()
                        .setAction("Show object ")
                        .setLabel("Route id: " + route.getId()).build());
                intent.putExtra("route", route);
                intent.putExtra("can_download", true);
            }
            startActivity(intent);
        } else {
            Utils.dialog(mActivity, getResources().getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onStop() {
        // Null when goToActivity never ran while online.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The handle opened with this view serves only its click handler.
        mSqlDatabase.close();
        super.onDestroyView();
    }

    @Override
    public void onPointDownloaded(Point point) {
        // A null point means the download failed, so an error dialog is shown instead.
        if (point != null) {
            goToActivity(point, null);
        } else {
            Utils.dialog(mActivity, getString(R.string.error_download_data));
        }
    }

    @Override
    public void onRouteDownloaded(Route route) {
        // A null route means the download failed; a non-null one opens PointActivity through
        // goToActivity.
        if (route != null) {
            goToActivity(null, route);
        } else {
            Utils.dialog(mActivity, getString(R.string.error_download_data));
        }
    }

}
