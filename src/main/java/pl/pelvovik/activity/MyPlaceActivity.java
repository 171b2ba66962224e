/*
 * Lists the places whose author is the current user and opens a chosen one in PointActivity. With
 * a network, onCreate starts GetMyRouteObjects, which downloads the user's objects, turns them
 * into Point rows and hands them to setUpContent. Without a network, or when the download yields
 * nothing, the local Point table is queried by the user id saved in preferences. The DAO session
 * opened in onCreate is shared by the list adapter, the download and onActivityResult; onResume
 * reopens it if it was closed and onDestroy closes it. An edited point that comes back is saved
 * locally, redrawn in the list and sent to the server.
 */
package pl.pelvovik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.adapters.MyPlaceListAdapter;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.models.AllObjectsApi;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class MyPlaceActivity extends Activity implements View.OnClickListener {

    private SQLiteDatabase mSqlDB;
    private DaoSession mDaoSession;
    /**
     * The rows shown in the list. Click positions index into it, so it must be the same list the
     * current adapter was built from.
     */
    private List<Point> mPointList;
    private ListView mMyPlacesListView;
    private MyPlaceListAdapter mMyPlaceListAdapter;
    /**
     * Shared by the download task and item clicks; onPause dismisses whichever one is showing.
     */
    private ProgressDialog mProgressDialog;

    private Context mContext;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Tracker tracker = ((CityAnalitycsApp) getApplication()).getTracker();
	tracker.setScreenName("MyPlaces_Activity");
	tracker.send(new HitBuilders.ScreenViewBuilder().build());

	setContentView(R.layout.my_place_activity);

	// po odpaleniu activity generowany jest gotowy obiekt DaoSession
	DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
	mSqlDB = helper.getWritableDatabase();
	DaoMaster daoMaster = new DaoMaster(mSqlDB);
	mDaoSession = daoMaster.newSession();

	mMyPlacesListView = (ListView) findViewById(R.id.list_view_my_place);
	mContext = this;

	// Online, the list is filled later by the task's onPostExecute. Offline, the adapter is built
	// at once, even from an empty list, and no "no places" dialog is shown.
	if (Utils.isNetworkAvailable(mContext)) {
	    GetMyRouteObjects get = new GetMyRouteObjects();
	    get.execute();
	} else {
	    readMyPlaces();
	    mMyPlaceListAdapter = new MyPlaceListAdapter(this, R.layout.my_places_row, mPointList, mDaoSession);
	    mMyPlacesListView.setAdapter(mMyPlaceListAdapter);
	}

	ImageButton backImageButton = (ImageButton) findViewById(R.id.back_my_place);

	TextView titleTextView = (TextView) findViewById(R.id.my_place_title);
	String title = titleTextView.getText().toString();
	titleTextView.setText(title.toUpperCase());
	titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

	backImageButton.setOnClickListener(this);

	mMyPlacesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {

		// The dialog stays up while PointActivity starts and is dismissed in onPause, which runs
		// as this activity is covered.
		mProgressDialog = Utils.progressDialog(mContext);

		Intent intent = new Intent(mContext, PointActivity.class);
		// The Point travels as a serialized extra, so PointActivity works on a copy; edits reach
		// this list only through onActivityResult.
		intent.putExtra("point", mPointList.get(position)); // point
		startActivity(intent);
	    }
	});

    }

    @Override
    protected void onResume() {
	super.onResume();

	NetworkService.setActivity(this);

	// tworzymy instancje
	if (mSqlDB == null || !mSqlDB.isOpen()) {
	    // A new helper and session are built only when the database was closed; otherwise the
	    // session from onCreate keeps serving the adapter.
	    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ogarnij-miasto-db", null);
	    mSqlDB = helper.getWritableDatabase();
	    DaoMaster daoMaster = new DaoMaster(mSqlDB);
	    mDaoSession = daoMaster.newSession();
	}
    }

    @Override
    protected void onPause() {
	super.onPause();

	if (mProgressDialog != null && mProgressDialog.isShowing())
	    mProgressDialog.dismiss();
    }

    // Closed only here: the list's adapter, a running download and a returning edit all keep
    // using the session opened in onCreate.
    @Override
    protected void onDestroy() {
	if (mSqlDB != null && mSqlDB.isOpen()) {
	    mSqlDB.close();
	}
	super.onDestroy();
    }

    /**
     * Runs after the download. A non-empty downloaded list is shown as it is and is not written to
     * the database here. An empty or missing list is replaced by the local query, and if that is
     * empty too, a dialog reports that there are no places and no adapter is set.
     */
    protected void setUpContent() {

	if (mPointList != null && mPointList.size() > 0) {

	    mMyPlaceListAdapter = new MyPlaceListAdapter(this, R.layout.my_places_row, mPointList, mDaoSession);
	    mMyPlacesListView.setAdapter(mMyPlaceListAdapter);

	} else {
	    readMyPlaces();
	    if (mPointList != null && mPointList.size() > 0) {
		mMyPlaceListAdapter = new MyPlaceListAdapter(this, R.layout.my_places_row, mPointList, mDaoSession);
		mMyPlacesListView.setAdapter(mMyPlaceListAdapter);
	    } else {
		Utils.dialog(mContext, getResources().getString(R.string.no_myplaces));
	    }
	}

    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	case R.id.back_my_place:
	    finish();
	    break;
	case R.id.back_favourite:
	    finish();
	    break;
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	if (resultCode == RESULT_OK) {

	    // Expects the full list under "points" and the edited index under "position". Only that
	    // one element is used: it is written with insertOrReplace, so a row with the same key is
	    // overwritten, then put into mPointList so the adapter redraws it.
	    List<Point> changedPointList = (List<Point>) data.getSerializableExtra("points");
	    int position = data.getExtras().getInt("position");

	    PointDao pointDao = mDaoSession.getPointDao();
	    pointDao.insertOrReplace(changedPointList.get(position));
	    mPointList.set(position, changedPointList.get(position));

	    if (mMyPlaceListAdapter != null)
		mMyPlaceListAdapter.notifyDataSetChanged();

	    Point pointToApi = null;
	    if (data.hasExtra("point"))
		pointToApi = (Point) data.getExtras().getSerializable("point");

	    // The server copy is updated from the separate "point" extra, passing its id and the DAO
	    // to putRouteObject.
	    ApiConnect apiConnect = new ApiConnect();
	    apiConnect.putRouteObject(mContext, pointToApi, pointToApi.getId(), pointDao);
	}
    }

    // wylistuj wszystko z bazy db dotyczace user_ID
    private void readMyPlaces() {

	PointDao pointDao = mDaoSession.getPointDao(); // dao dla konkretnej tabeli
	SharedPreferences sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
	// -1 is the fallback when no user id is stored, while the download uses 0.
	Long myUserId = sp.getLong("user_id", -1L);
	mPointList = pointDao.queryBuilder().where(PointDao.Properties.AuthorId.eq(myUserId)).list();
    }

    /**
     * Downloads off the main thread. onPreExecute and onPostExecute run on the main thread, so the
     * dialog and the list are only touched there.
     */
    private class GetMyRouteObjects extends AsyncTask<String, Void, String> {

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    mProgressDialog = Utils.progressDialog(mContext);
	}

	@Override
	protected String doInBackground(String... params) {
	    String response = null;
	    try {
		SharedPreferences sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		Long userId = sp.getLong("user_id", 0L);
		// The URL is the API constant followed by the user id and "&objectType=1". Any failure is
		// logged and null is returned.
		response = ApiConnect.getResponse(mContext,
			ApiConnect.API_GET_ROUTE_OBJECTS_ADDEDBYME2 + userId + "&objectType=1");
	    } catch (Exception e) {
		Log.e("MyPlaceActivity", "getMyRouteObjects" + e.getMessage());
	    }

	    return response;
	}

	@Override
	protected void onPostExecute(String response) {
	    super.onPostExecute(response);

	    try {
		Gson gson = new Gson();
		// Gson returns null for a null response, which allObjectsToPoint turns into an empty list,
		// so setUpContent falls back to the database.
		AllObjectsApi allObjectsApi = gson.fromJson(response, AllObjectsApi.class);
		mPointList = allObjectsToPoint(allObjectsApi);

		mProgressDialog.dismiss();
		setUpContent();
	    } catch (JsonParseException e) {
		// A malformed response leaves mPointList unchanged, which is null on the first run, so
		// setUpContent again reads the database.
		e.printStackTrace();
		mProgressDialog.dismiss();
		setUpContent();
	    }

	}

	private List<Point> allObjectsToPoint(AllObjectsApi tab) {

	    Point point;
	    List<Point> pointList = new ArrayList<Point>();
	    // no response from the server: fall back to the local database in setUpContent
	    if (tab == null)
		return pointList;
	    for (AllObjects obj : tab.getObjects()) {
		// The object id fills both of the first two constructor arguments; the other fields map
		// one to one.
		point = new Point(obj.getObjectId(), obj.getObjectId(), obj.getImageUri(), obj.getCategoryId(), obj.getTitle(),
			obj.getLocation(), obj.getAuthorId(), obj.getShortDescription());
		pointList.add(point);
	    }
	    return pointList;
	}
    }
}
