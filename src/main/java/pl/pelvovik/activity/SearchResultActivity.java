/*
 * Shows a list of search hits handed over by the caller and opens the detail screen for the tapped
 * one. The list arrives in the intent extra "points" and is shared with SearchListAdapter. It is
 * updated in place with a new distance on each location fix, after which the adapter redraws. A
 * tap first looks the object up by id in the local database; on a miss it asks ApiConnect to
 * download it, and the download callbacks feed back into the same navigation methods. One progress
 * dialog field is shared by all these steps and closed on resume, stop or a failed download.
 */
package pl.pelvovik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import pl.pelvovik.adapters.SearchListAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.interfaces.OnPointDownloaded;
import pl.pelvovik.interfaces.OnRouteDownloaded;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class SearchResultActivity extends Activity implements View.OnClickListener, OnLocationChange, OnPointDownloaded, OnRouteDownloaded {
    /**
     * The adapter is given this same list object in onCreate, so the distances written in
     * onLocationChanged show up once notifyDataSetChanged runs.
     */
    private List<AllObjects> mSortedPointList = new ArrayList<>();
    private MyLocationProvider mMyLocationProvider;
    /**
     * Single dialog slot shared by the tap handler, the navigation methods and the download
     * callbacks; each new dialog overwrites the reference.
     */
    private ProgressDialog mProgressDialog;
    private SearchListAdapter mSearchListAdapter;
    private GeoPoint mLastGeoPoint;
    /**
     * Holds this activity as the route callback so the anonymous click listener can hand it to
     * ApiConnect.getRoute.
     */
    private OnRouteDownloaded mOnRouteDownloaded;

    @Override
    @SuppressLint("DefaultLocale")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_activity);
        mOnRouteDownloaded = this;

        ImageButton backImageButton = (ImageButton) findViewById(R.id.back_search_result);
        backImageButton.setOnClickListener(this);

        // The cast is unchecked: the caller must put a List of AllObjects under "points" and a
        // String under "search". Neither may be null, since the list is iterated and the string is
        // upper-cased below.
        mSortedPointList = (List<AllObjects>) getIntent().getSerializableExtra("points");
        final String search = getIntent().getStringExtra("search");
        final ListView searchListView = (ListView) findViewById(R.id.search_list_view);
        mSearchListAdapter = new SearchListAdapter(this, R.layout.search_result_row, mSortedPointList);
        searchListView.setAdapter(mSearchListAdapter);

        // Opens the same named database file that TutorialActivity opens; the DAOs are made final
        // so the click listener can capture them.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();

        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        final PointDao pointDao = daoSession.getPointDao();
        final RouteDao routeDao = daoSession.getRouteDao();


        final TextView searchTextView = (TextView) findViewById(R.id.search_text_view);
        searchTextView.setPaintFlags(searchTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        searchTextView.setText(search.toUpperCase());

        final Activity activity = this;

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                ApiConnect apiConnect = new ApiConnect();

                // Object type 1 means a point; every other value is handled as a route. A null
                // lookup result for the object's id leads to a download, but only when the network
                // is available.
                if (mSortedPointList.get(position).getObjectType() == 1) {
                    Point point = pointDao.queryBuilder()
                            .where(PointDao.Properties.Id.eq(mSortedPointList.get(position).getObjectId())).unique();
                    if (point != null) {
                        goToPointActivity(point);
                    } else {
                        if (Utils.isNetworkAvailable(SearchResultActivity.this)) {
                            // The point comes back through onPointDownloaded on this activity. The
                            // dialog is created after the request is started and stays up until
                            // that callback or a lifecycle method closes it.
                            apiConnect.getObject(SearchResultActivity.this, (OnPointDownloaded) activity, mSortedPointList.get(position).getObjectId(), 0);
                            mProgressDialog = Utils.progressDialog(SearchResultActivity.this);
                        } else {
                            Utils.dialog(SearchResultActivity.this, getResources().getString(R.string.no_internet_connection));
                        }
                    }

                } else {
                    Route route = routeDao.queryBuilder()
                            .where(RouteDao.Properties.Id.eq(mSortedPointList.get(position).getObjectId())).unique();
                    if (route != null) {
                        goToRouteActivity(route);
                    } else {
                        if (Utils.isNetworkAvailable(SearchResultActivity.this)) {
                            // The route comes back through onRouteDownloaded, which reuses
                            // goToRouteActivity.
                            apiConnect.getRoute(SearchResultActivity.this, mSortedPointList.get(position).getObjectId(), mOnRouteDownloaded);
                            mProgressDialog = Utils.progressDialog(SearchResultActivity.this);
                        } else {
                            Utils.dialog(SearchResultActivity.this, getResources().getString(R.string.no_internet_connection));
                        }
                    }
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
        // A new provider is created on every resume, to match the stop in onStop, or here after a
        // pause without a stop. It uses a minimum distance of 10 and a minimum time of 10000.
        if (mMyLocationProvider != null)
            mMyLocationProvider.stopLocationProvider();
        mMyLocationProvider = new MyLocationProvider(this);
        mMyLocationProvider.setLocationUpdateMinDistance(10);
        mMyLocationProvider.setLocationUpdateMinTime(10000);
        mMyLocationProvider.startLocationProvider(null);
        mMyLocationProvider.setListener(this);
        // Closes a dialog left open when a detail screen was started, so the list is not blocked
        // on return.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops updates while hidden; onResume builds a fresh provider.
        mMyLocationProvider.stopLocationProvider();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_search_result:
                finish();
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Each fix recomputes every item's distance from the item's own stored location to the new
        // position, then redraws the whole list.
        mLastGeoPoint = new GeoPoint(location);
        for (AllObjects point : mSortedPointList) {
            point.setDistance(Utils.getPoint(point.getLocation()).distanceTo(mLastGeoPoint));
        }
        mSearchListAdapter.notifyDataSetChanged();
    }

    /**
     * Both a stored and a freshly downloaded point end here. A dialog is created only if none is
     * showing, so after a download the existing one is kept instead of being stacked. Without
     * network nothing opens, even for a point already in the database.
     */
    public void goToPointActivity(final Point point) {

        if (Utils.isNetworkAvailable(this)) {
            if ((mProgressDialog == null) || ((mProgressDialog != null) && !mProgressDialog.isShowing())) {
                mProgressDialog = Utils.progressDialog(this);
            }

            Intent intent = new Intent(this, PointActivity.class);
            intent.putExtra("point", point);
            startActivity(intent);
        } else {
            Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * Same flow as goToPointActivity, but the route goes under the "route" extra to the same
     * PointActivity screen.
     */
    public void goToRouteActivity(final Route route) {

        if (Utils.isNetworkAvailable(this)) {
            if ((mProgressDialog == null) || ((mProgressDialog != null) && !mProgressDialog.isShowing())) {
                mProgressDialog = Utils.progressDialog(this);
            }
            Intent intent = new Intent(this, PointActivity.class);
            intent.putExtra("route", route);
            startActivity(intent);
        } else {
            Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * A null point marks a failed download: the waiting dialog is closed and an error dialog is
     * shown. Otherwise navigation proceeds with the dialog still open.
     */
    @Override
    public void onPointDownloaded(final Point point) {
        if (point != null) {
            goToPointActivity(point);
        } else {
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Utils.dialog(this, getString(R.string.error_download_data));
        }
    }

    /**
     * Handles routes the same way onPointDownloaded handles points.
     */
    @Override
    public void onRouteDownloaded(Route route) {
        if (route != null) {
            goToRouteActivity(route);
        } else {
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Utils.dialog(this, getString(R.string.error_download_data));
        }
    }
}
