/*
 * Shows the favourite points and routes passed in the intent as one list with distances to the
 * user, and opens PointActivity for the tapped entry. onCreate attaches each object to a new
 * database session, converts points (type 1) and routes (type 0) into AllObjects rows, and sets
 * the title to their total. The location provider is recreated on each onResume and stopped in
 * onStop, and every location update rewrites the distances of all rows. The shared preference
 * "favorite_refresh" is cleared when the screen is created; finding it true on resume clears it
 * again and closes the screen.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import pl.pelvovik.adapters.FavouriteListAdapter;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

@SuppressWarnings("unchecked")
public class FavouriteActivity extends Activity implements View.OnClickListener,
        OnLocationChange {
    /**
     * Serialized copies from the intent; onItemClickMethod searches them by id so it can pass the
     * full object on.
     */
    private List<Point> mPointList;
    private List<Route> mRouteList;
    private FavouriteListAdapter mFavouriteListAdapter;
    /**
     * Shown when an item is opened and dismissed in onStop, once the screen is hidden.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Rows shown by the adapter, points first and then routes, each in the intent's order.
     */
    private List<AllObjects> mAllObjectsList = new ArrayList<AllObjects>();
    private MyLocationProvider mMyLocationProvider;
    private SQLiteDatabase mSqlDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get tracker.
        Tracker t = ((CityAnalitycsApp) getApplication()).getTracker();

        t.setScreenName("Favourite_Activity");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // A list opened afresh is up to date, so only a return to a list already open closes it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("favorite_refresh", false).commit();
        setContentView(R.layout.favourite_activity);
        TextView titleTextView = (TextView) findViewById(R.id.favourite_title);
        // adding underline on text view
        titleTextView.setPaintFlags(titleTextView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        ImageButton backImageButton = (ImageButton) findViewById(R.id.back_favourite);
        backImageButton.setOnClickListener(this);

        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int width = size.x;
        // On screens 320 pixels wide or narrower, the title is left aligned with a small padding
        // instead.
        if (width <= 320) {
            titleTextView.setPadding(5, 0, 0, 0);
            titleTextView.setGravity(Gravity.LEFT);
        }

        ListView favouriteListView = (ListView) findViewById(R.id.favourite_list_view);

        mPointList = (List<Point>) getIntent().getSerializableExtra(
                "favouritepoint");
        mRouteList = (List<Route>) getIntent().getSerializableExtra(
                "favouriteroute");
        // database
        mSqlDatabase = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db",
                null).getWritableDatabase();

        DaoSession daoSession = new DaoMaster(mSqlDatabase).newSession();
        for (Point point : mPointList) {
            // Attaches the deserialized object to this session before getPictures and the other
            // getters below are used.
            point.setDaoSession(daoSession);
            // Rows without a main picture get an empty URL. A route instead uses its first
            // picture: a route with three pictures shows the first one's URL.
            String mainUrl = "";
            if (point.getMainPicture() != null
                    && point.getMainPicture().length() > 0) {
                mainUrl = point.getMainPicture();
            }
            // The last argument marks the kind of row, 1 for points and 0 for routes, which
            // onItemClickMethod checks.
            mAllObjectsList.add(new AllObjects(point.getId(), point.getName(),
                    mainUrl, point.getLocation(), point.getCategoryId()
                    .intValue(), 0, point.getDescription(), 1));
        }

        for (Route route : mRouteList) {
            route.setDaoSession(daoSession);
            String mainUrl = "";
            if (route.getPictures().size() > 0) {
                mainUrl = route.getPictures().get(0).getUrl();
            }
            mAllObjectsList.add(new AllObjects(route.getId(), route.getTitle(),
                    mainUrl, route.getLocation(), route.getCategoryId()
                    .intValue(), 0, route.getDescription(), 0));
        }

        // Counts points and routes together: 2 points and 3 routes give a title ending in "( 5 )".
        titleTextView.setText((getResources().getString(R.string.favourite) + " ( " + (mPointList
                .size() + mRouteList.size()) + " )").toUpperCase());

        mFavouriteListAdapter = new FavouriteListAdapter(this,
                R.layout.favourite_row, mAllObjectsList);
        favouriteListView.setAdapter(mFavouriteListAdapter);
        favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onItemClickMethod(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_favourite:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // get shared preferences if refresh
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean refresh = prefs.getBoolean("favorite_refresh", false);
        // The flag makes a returning screen close itself. finish() does not end this method, so
        // the provider below is still started, and onStop then stops it again.
        if (refresh) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("favorite_refresh", false);
            editor.commit();
            finish();
        }
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
        // A new provider is started on each resume and stopped in onStop, or here when the screen
        // was only paused.
        if (mMyLocationProvider != null) {
            mMyLocationProvider.stopLocationProvider();
        }
        mMyLocationProvider = new MyLocationProvider(this);
        mMyLocationProvider.setListener(this);
        mMyLocationProvider.setLocationUpdateMinDistance(10);
        mMyLocationProvider.setLocationUpdateMinTime(10000);
        mMyLocationProvider.startLocationProvider(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mMyLocationProvider.stopLocationProvider();
    }

    @Override
    protected void onDestroy() {
        mSqlDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        for (AllObjects point : mAllObjectsList) {
            // Each row is measured from its own stored location; unlike the news list, nothing is
            // written to the database.
            point.setDistance(Utils.getPoint(point.getLocation())
                    .distanceTo(new GeoPoint(location)));
        }
        mFavouriteListAdapter.notifyDataSetChanged();
    }

    private void onItemClickMethod(int position) {
        // Without a network, a dialog is shown and nothing is opened.
        if (Utils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, PointActivity.class);

            // if you choose point
            if (mAllObjectsList.get(position).getObjectType() == 1) {
                for (Point point : mPointList) {
                    if (point.getId() == mAllObjectsList.get(position).getObjectId()) {
                        intent.putExtra("point", point);
                        break;
                    }
                }
            } else {// if you choose route
                for (Route route : mRouteList) {
                    if (route.getId() == mAllObjectsList.get(position).getObjectId()) {
                        intent.putExtra("route", route);
                        break;
                    }
                }
            }

            // The dialog stays up until onStop dismisses it, once PointActivity covers this
            // screen.
            mProgressDialog = Utils.progressDialog(this);
            startActivity(intent);
        } else {
            Utils.dialog(this, getResources().getString(R.string.no_internet_connection));
        }
    }
}
