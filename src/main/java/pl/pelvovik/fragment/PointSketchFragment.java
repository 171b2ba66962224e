/*
 * Shows a detail card for either a point or a route taken from the fragment arguments. From the
 * card the user can mark it as a favourite in the local database, toggle its encompassed state on
 * the server, share it, add a note or open the map. onCreateView reads the arguments and routes
 * every clickable view to onClick. onResume fills the views from whichever object is present and
 * starts location updates that drive onLocationChanged until onPause stops them. A non-null mPoint
 * selects point behaviour throughout; otherwise mRoute is used. Server results come back through
 * onObjectsDownload for encompass requests and onPointDownloaded for fresh point data.
 */
package pl.pelvovik.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import pl.pelvovik.activity.AddNoteActivity;
import pl.pelvovik.activity.PointActivity;
import pl.pelvovik.activity.ProfileActivity;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.CommentRoute;
import pl.pelvovik.database.CommentRouteDao;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.interfaces.OnPointDownloaded;
import pl.pelvovik.models.CommentsDetails;
import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class PointSketchFragment extends Fragment implements View.OnClickListener, OnLocationChange, OnPointDownloaded, OnObjectsDownload {

    public static final String TAG = "PointSketchFragment";
    private Context mContext;
    private Boolean pointFavoriteChangedBoolean = false;
    private ImageButton mEncompassedImageButton, mFavouriteImageButton, mNoteImageButton;
    private TextView mDistanceTextView, mCategoryTextView, mTitleTextView, mDescriptionTextView;
    private MyLocationProvider mMyLocationProvider;
    private CategoryUtil mCategoryUtil;
    /**
     * Always this fragment once the view exists; it is handed to ApiConnect so that encompass
     * results arrive in onObjectsDownload.
     */
    private OnObjectsDownload mOnEncompassedSend;
    private Facebook mFacebook;
    /**
     * Exactly one of mPoint and mRoute is expected to be set, since every branch tests mPoint for
     * null and otherwise dereferences mRoute.
     */
    private Point mPoint;
    private Route mRoute;
    private DaoSession mDaoSession;
    private PointDao mPointDao;
    private RouteDao mRouteDao;

    /**
     * Shares the caller's session, so objects inserted or updated here go through the same DAOs as
     * the rest of the caller's code.
     */
    public PointSketchFragment(DaoSession daoSession) {
        this.mDaoSession = daoSession;
        mPointDao = daoSession.getPointDao();
        mRouteDao = daoSession.getRouteDao();
    }

    /**
     * Used when the system rebuilds the fragment; onCreateView then opens a session itself.
     */
    public PointSketchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session is null only after the no-argument constructor, so a fresh session is opened
        // on the named database file and the DAOs are cached from it.
        if (mDaoSession == null) {
            mDaoSession = new DaoMaster(new DaoMaster.DevOpenHelper(getActivity(), "ogarnij-miasto-db", null)
                    .getWritableDatabase()).newSession();
            mPointDao = mDaoSession.getPointDao();
            mRouteDao = mDaoSession.getRouteDao();
        }
        Bundle bundle = getArguments();
        // Arguments must have been set or getArguments returns null and this line throws; a
        // missing "point" or "route" key simply leaves that field null.
        mPoint = (Point) bundle.getSerializable("point");
        mRoute = (Route) bundle.getSerializable("route");
        View rootView = inflater.inflate(R.layout.point_sketch_fragment,
                container, false);
        assert rootView != null;
        // The application context is kept for the network check in the encompass click, which can
        // run without touching the activity.
        mContext = getActivity().getApplicationContext();
        mTitleTextView = (TextView) rootView.findViewById(R.id.title_point);
        mCategoryTextView = (TextView) rootView.findViewById(R.id.category_point);
        ImageButton backImageButton = (ImageButton) rootView.findViewById(R.id.back_profiile_point);

        mEncompassedImageButton = (ImageButton) rootView.findViewById(R.id.embrace_point);
        mFavouriteImageButton = (ImageButton) rootView.findViewById(R.id.favourite_point);
        ImageButton profileImageButton = (ImageButton) rootView.findViewById(R.id.profile_point);
        ImageButton facebookImageButton = (ImageButton) rootView
                .findViewById(R.id.facebook_profile_point);

        mNoteImageButton = (ImageButton) rootView.findViewById(R.id.note_image_button);
        mNoteImageButton.setOnClickListener(this);
        mFavouriteImageButton.setOnClickListener(this);
        profileImageButton.setOnClickListener(this);
        backImageButton.setOnClickListener(this);
        mEncompassedImageButton.setOnClickListener(this);
        facebookImageButton.setOnClickListener(this);

        mDescriptionTextView = (TextView) rootView.findViewById(R.id.description_point);
        mDistanceTextView = (TextView) rootView.findViewById(R.id.distance_point);
        mDistanceTextView.setOnClickListener(this);
        ImageView distanceImageView = (ImageView) rootView.findViewById(R.id.distance_icon_imageView);
        distanceImageView.setOnClickListener(this);

        // The category helper is used in onResume to turn a category id into a string resource.
        mCategoryUtil = CategoryUtil.getInstance(getActivity());

        mOnEncompassedSend = this;
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        return rootView;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.distance_icon_imageView:
            case R.id.distance_point:
                // The cast fails if the host is not a PointActivity; the exception is printed and
                // the click then does nothing.
                try { // Go to map
                    ((PointActivity) getActivity()).goToMapFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.back_profiile_point:
                getActivity().onBackPressed();
                break;
            case R.id.facebook_profile_point:
                if (Utils.isNetworkAvailable(getActivity())) {
                    if (mPoint != null) {
                        String url = "";
                        try {
                            url = mPoint.getPicturesPoint().get(0).getUrl();
                        } catch (Exception e) {
                            url = "";
                        }
                        Utils.shareOnWall(getActivity(), mFacebook, mPoint);
                    } else {
                        // A route without a main picture is shared with a fixed logo image
                        // instead.
                        String url = mRoute.getMainPicture()!=null ? mRoute.getMainPicture()
                        : "http://cityapp.example/wp-content/uploads/2013/07/logo.png";
                        Utils.shareOnWall(getActivity(), mFacebook, mRoute.getTitle(), mRoute.getDescription(), url);
                    }
                }else{
                    Utils.dialog(getActivity(), getResources().getString(R.string.no_internet_connection));
                }

                break;
            case R.id.favourite_point:
                // The object is first inserted if its id has no row yet, so the update calls
                // inside the favourite methods always have a row to change.
                if (mPoint != null) {
                    isExistPoint();
                    favouritePoint();
                } else {
                    isExistRoute();
                    favouriteRoute();
                }
                ((PointActivity) getActivity()).refreshFragment();
                break;
            case R.id.profile_point:
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The current activity is finished before the profile starts, and REORDER_TO_FRONT
                // brings an existing profile activity forward instead of stacking a new one.
                getActivity().finish();
                startActivity(intent);
                break;
            case R.id.note_image_button:
                Intent intent1 = new Intent(getActivity(), AddNoteActivity.class);

                // Notes use object type 1 for a point and 0 for a route, the reverse of the type
                // codes sent with encompass requests. If both objects were set, the route values
                // would overwrite the point's.
                if (mPoint != null) {
                    intent1.putExtra("objecttype", 1);
                    intent1.putExtra("id", mPoint.getId());
                    intent1.putExtra("point", mPoint);
                }
                if (mRoute != null) {
                    intent1.putExtra("objecttype", 0);
                    intent1.putExtra("id", mRoute.getId());
                }

                startActivity(intent1);

                break;

            case R.id.embrace_point:
                // Without a network the object is neither inserted locally nor sent, and only a
                // dialog is shown.
                if(Utils.isNetworkAvailable(mContext)){
                    if (mPoint != null) {
                        isExistPoint();
                        encompassedPoint();
                    } else {
                        isExistRoute();
                        encompassedRoute();
                    }
                }else{
                    Utils.dialog(getActivity(), getResources().getString(R.string.no_internet_connection));
                }

                break;

            default:
                break;

        }
    }

    /**
     * Sends the opposite of the current state: delete when encompassed, put otherwise, with type 0
     * meaning a point. A null flag counts as not encompassed. The local flag is not changed here;
     * onObjectsDownload flips it only when the server reports success.
     */
    public void encompassedPoint() {
        ApiConnect apiConnect = new ApiConnect();
        if (mPoint.getEncompassed() != null && mPoint.isEncompassed())
            apiConnect.deleteEncompassment(getActivity(), mPoint.getId(), 0, mOnEncompassedSend);
        else apiConnect.putEncompassment(getActivity(), mPoint.getId(), 0, mOnEncompassedSend);
    }

    /**
     * Same toggle as encompassedPoint, with type 1 marking a route.
     */
    public void encompassedRoute() {
        ApiConnect apiConnect = new ApiConnect();
        if (mRoute.getEncompassed() != null && mRoute.isEncompassed())
            apiConnect.deleteEncompassment(getActivity(), mRoute.getId(), 1, mOnEncompassedSend);
        else apiConnect.putEncompassment(getActivity(), mRoute.getId(), 1, mOnEncompassedSend);
    }

    /**
     * Toggles the stored favourite value: null or 0 becomes 1 with the ulubione_02 icon, and any
     * other value becomes 0 with ulubione_01. The point is saved, then favorite_refresh is set in
     * the default shared preferences with a synchronous commit so other code can notice the
     * change.
     */
    public void favouritePoint() {

        if (mPoint.getFavourite() != null && mPoint.getFavourite() != 0) {
            mFavouriteImageButton.setImageResource(R.drawable.ulubione_01);
            mPoint.setFavourite(0);
            mPointDao.update(mPoint);
        } else {
            mFavouriteImageButton.setImageResource(R.drawable.ulubione_02);
            mPoint.setFavourite(1);
            mPointDao.update(mPoint);
        }
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("favorite_refresh", true);
        editor.commit();
    }

    /**
     * Same toggle as favouritePoint, but for the route and through the route DAO. It sets
     * pointFavoriteChangedBoolean instead of the shared preference flag.
     */
    public void favouriteRoute() {

        if (mRoute.getFavourite() != null && mRoute.getFavourite() != 0) {
            mFavouriteImageButton.setImageResource(R.drawable.ulubione_01);
            mRoute.setFavourite(0);
            mDaoSession.getRouteDao().update(mRoute);
        } else {
            mFavouriteImageButton.setImageResource(R.drawable.ulubione_02);
            mRoute.setFavourite(1);
            mDaoSession.getRouteDao().update(mRoute);
        }
        pointFavoriteChangedBoolean = true;
    }

    /**
     * Inserts mPoint only when no row carries its id, so a repeated click never adds a second
     * copy.
     */
    public void isExistPoint() {
        if (mPointDao.queryBuilder().where(
                PointDao.Properties.Id.eq(mPoint.getId())).unique() == null) {
            mDaoSession.getPointDao().insert(mPoint);
        }
    }

    /**
     * On first insert, the route takes the location of its first point so it keeps a location on
     * its own. onLocationChanged falls back to that location when the point list is empty. The
     * route's comments are stored alongside it as CommentRoute rows with a null id and the route's
     * id as the link. The whole block is skipped once the route exists, so the comments are added
     * only once.
     */
    public void isExistRoute() {
        if (mRouteDao.queryBuilder().where(
                RouteDao.Properties.Id.eq(mRoute.getId())).unique() == null) {
            if(mRoute.getPointList() != null && mRoute.getPointList() != null && mRoute.getPointList().size() > 0) {
                mRoute.setLocation(mRoute.getPointList().get(0).getLocation());
            } else{
                // The route is still inserted, but without a location.
                Log.e(TAG, "ERROR - NULL!");
            }

            mDaoSession.getRouteDao().insert(mRoute);
            CommentRouteDao commentRouteDao = mDaoSession.getCommentRouteDao();
            for (CommentsDetails commentsDetails: mRoute.getCommentsDetailsList()) {
                commentRouteDao.insert(new CommentRoute(null, commentsDetails.getAdded(), commentsDetails.getAuthorId(), commentsDetails.getContent(), mRoute.getId()));
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        if (mPoint != null) {
            // The distance from the point to the new fix is stored on the point and shown in the
            // format chosen by Utils.distance.
            mPoint.setDistance(Utils.getPoint(mPoint.getLocation()).distanceTo(new GeoPoint(location)));
            mDistanceTextView.setText(Utils.distance(mPoint.getDistance(), getActivity()));
        }

        if (mRoute != null) {
            // A route's distance is measured to its first point, or else to its stored location.
            // If it has neither, the text keeps the placeholder set in onResume.
            if (mRoute.getPointList().size() > 0) {
                mRoute.getPointList().get(0).setDistance(Utils.getPoint(mRoute.getPointList().get(0).getLocation()).distanceTo(new GeoPoint(location)));
                mDistanceTextView.setText(Utils.distance(mRoute.getPointList().get(0).getDistance(), getActivity()));
            } else if (mRoute.getLocation() != null) {
                mDistanceTextView.setText(Utils.distance(Utils.getPoint(mRoute.getLocation()).distanceTo(new GeoPoint(location)), getActivity()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new provider is built on every resume while geolocation is enabled, with a minimum
        // distance of 10 and a minimum time of 10000 between updates. This fragment is its
        // listener.
        if (Utils.isGeoLocalizationEnabled(getActivity())) {
            mMyLocationProvider = new MyLocationProvider(getActivity());
            mMyLocationProvider.setListener(this);
            mMyLocationProvider.setLocationUpdateMinDistance(10f);
            mMyLocationProvider.setLocationUpdateMinTime(10000L);
            mMyLocationProvider.startLocationProvider(null);
        }

        if (mPoint != null) {
            mPointDao = mDaoSession.getPointDao();
            mDescriptionTextView.setText(mPoint.getDescription());

            // A cached distance is shown only while geolocation is enabled, so a stale value does
            // not appear when no updates will follow.
            if (mPoint.getDistance() != null && Utils.isGeoLocalizationEnabled(getActivity()))
                mDistanceTextView.setText(Utils.distance(mPoint.getDistance(), getActivity()));

            // ogarnij_to_black marks the encompassed state and ogarnij_to the other state. The
            // same pair is used in every method that changes the flag.
            if (mPoint.getEncompassed() != null && mPoint.isEncompassed())
                mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to_black);
            else mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to);

            if (mPoint.getFavourite() != null && mPoint.getFavourite() != 0)
                mFavouriteImageButton.setImageResource(R.drawable.ulubione_02);
            else mFavouriteImageButton.setImageResource(R.drawable.ulubione_01);

            // The category id is used as an index into the list of string resource ids, so an id
            // outside that list throws here.
            mCategoryTextView.setText(getString(mCategoryUtil.getCategoriesText().get(mPoint.getCategoryId().intValue())));
            mTitleTextView.setText(mPoint.getName());

        } else {
            mRouteDao = mDaoSession.getRouteDao();
            mDescriptionTextView.setText(mRoute.getDescription());
            // Routes start with a placeholder text until the first location fix replaces it.
            mDistanceTextView.setText(R.string.procesing);

            if (mRoute.getEncompassed() != null && mRoute.isEncompassed())
                mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to_black);
            else mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to);

            if (mRoute.getFavourite() != null && mRoute.getFavourite() != 0)
                mFavouriteImageButton.setImageResource(R.drawable.ulubione_02);
            else mFavouriteImageButton.setImageResource(R.drawable.ulubione_01);

            mCategoryTextView.setText(getString(mCategoryUtil.getCategoriesText().get(mRoute.getCategoryId().intValue())));
            mTitleTextView.setText(mRoute.getTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The provider exists only if geolocation was enabled at some resume; it is stopped whatever
        // the setting is now.
        if (mMyLocationProvider != null)
            mMyLocationProvider.stopLocationProvider();

    }

    @Override
    public void onPointDownloaded(Point serverPoint) {
        // For Encompassed
        if (serverPoint != null && mPoint.getEncompassed() != serverPoint.getEncompassed()) {
            mPoint.setEncompassed(serverPoint.isEncompassed());
            if (serverPoint.isEncompassed())
                mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to_black);
            else mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to);
        }
        // The description and pictures follow the server whether or not the flag changed.
        if (serverPoint != null) {
            mPoint.setDescription(serverPoint.getDescription());
            if(serverPoint.getPictures()!=null && serverPoint.getPictures().size()>0){
                PictureDao pictureDao = mDaoSession.getPictureDao();
                // Counts the locally stored pictures of this point. The mirror is rebuilt when
                // mPoint has no picture URIs or the count differs from the server list. For
                // example, 3 local rows against 4 server URLs deletes the 3 and inserts the 4.
                Long picturesCount = pictureDao.queryBuilder().where(PictureDao.Properties.PointId.eq(serverPoint.getId())).count();
                if(mPoint.getPicturesUri()==null || !(picturesCount==serverPoint.getPictures().size())){
                    List<Uri> imagesUriList = new ArrayList<Uri>();
                    // Old rows go first so the table ends up holding exactly the server's list for
                    // this point id.
                    pictureDao.deleteInTx(pictureDao.queryBuilder().where(PictureDao.Properties.PointId.eq(serverPoint.getId())).list());
                    for(String uriString : serverPoint.getPictures()){
                        imagesUriList.add(new Uri(uriString, true));
                        pictureDao.insert(new Picture(null, uriString, serverPoint.getId()));
                    }
                    // The rebuilt URI list is kept on serverPoint, where the third main-picture
                    // branch below can take its first entry.
                    serverPoint.setPicturesUri(imagesUriList);
                }
            }
            // mPoint adopts the server's main picture when it has none or a different one. If both
            // lack one, mPoint uses the first URI of the list just rebuilt. Each change also
            // refreshes the host's background.
            if(mPoint.getMainPicture()==null && serverPoint.getMainPicture()!=null) {
                mPoint.setMainPicture(serverPoint.getMainPicture());
                ((PointActivity)getActivity()).setUpBackground(mPoint.getMainPicture());
            } else if(mPoint.getMainPicture()!=null && serverPoint.getMainPicture()!=null && !mPoint.getMainPicture().equals(serverPoint.getMainPicture())){
                mPoint.setMainPicture(serverPoint.getMainPicture());
                ((PointActivity)getActivity()).setUpBackground(mPoint.getMainPicture());
            } else if(mPoint.getMainPicture()==null && serverPoint.getPicturesUri()!=null && serverPoint.getPicturesUri().size()>0){
                mPoint.setMainPicture(serverPoint.getPicturesUri().get(0).getUri());
                ((PointActivity)getActivity()).setUpBackground(mPoint.getMainPicture());
            }

            mDescriptionTextView.setText(serverPoint.getDescription());
            // The merged description, encompassed flag and main picture are saved to the local
            // row.
            mPointDao.update(mPoint);
        }
    }

    @Override
    public void onObjectsDownload(Boolean isOk) {
        // Success confirms the request chosen in encompassedPoint or encompassedRoute, which was
        // always the opposite of the current flag. Flipping the flag therefore matches the server.
        // The row is then saved and the host refreshed.
        if (isOk) {
            if (mPoint != null) {
                if (!mPoint.isEncompassed()){
                    mPoint.setEncompassed(true);
                    mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to_black);
                } else {
                    mPoint.setEncompassed(false);
                    mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to);
                }
                mPointDao.update(mPoint);
            } else {
                if (!mRoute.isEncompassed()){
                    mRoute.setEncompassed(true);
                    mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to_black);
                } else {
                    mRoute.setEncompassed(false);
                    mEncompassedImageButton.setImageResource(R.drawable.ogarnij_to);
                }
                mRouteDao.update(mRoute);
            }
            ((PointActivity) getActivity()).refreshFragment();
        } else {
            // On failure the flag and icon stay as they were, and only an error dialog is shown.
            Utils.dialog(getActivity(), getResources().getString(R.string.error_sending_info));
        }

    }

}
