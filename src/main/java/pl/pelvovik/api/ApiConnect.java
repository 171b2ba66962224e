/*
 * Wraps the app's HTTP API for Android. Most public methods start an AsyncTask inner class that
 * fetches or sends JSON with Apache HttpClient on a background thread. Back on the UI thread, the
 * task parses the reply with Gson, writes entities through the DAOs it was given and reports
 * through a callback interface. Every request sends the token saved in SharedPreferences under
 * AUTH_TOKEN as an AUTH_TOKEN header, and plain GETs go through the static getResponse. The outer
 * instance holds state that its inner tasks share: one progress dialog reference, the countdown
 * behind getObjects, and the segment array plus the waiting PutRoute task behind putRoute. Two
 * overlapping batches of the same kind therefore need separate ApiConnect objects.
 */
package pl.pelvovik.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

import pl.pelvovik.activity.CityNewsActivity;
import pl.pelvovik.activity.MapActivity;
import pl.pelvovik.adapters.NewsListAdapter;
import pl.pelvovik.adapters.RouteObjectsPagerAdapter;
import pl.pelvovik.database.City;
import pl.pelvovik.database.CityDao;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.NewsDao;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.database.RouteDao;
import pl.pelvovik.database.Subscription;
import pl.pelvovik.database.SubscriptionCity;
import pl.pelvovik.database.SubscriptionCityDao;
import pl.pelvovik.database.SubscriptionDao;
import pl.pelvovik.database.TagDao;
import pl.pelvovik.database.User;
import pl.pelvovik.database.UserDao;
import pl.pelvovik.interfaces.OnAllObjectsDownloaded;
import pl.pelvovik.interfaces.OnCommentsDownloaded;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.interfaces.OnPointDownloaded;
import pl.pelvovik.interfaces.OnResultDownloaded;
import pl.pelvovik.interfaces.OnRouteDownloaded;
import pl.pelvovik.interfaces.OnRoutesDownloaded;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.models.AllObjectsApi;
import pl.pelvovik.models.CityNews;
import pl.pelvovik.models.Comments;
import pl.pelvovik.models.PicturesJson;
import pl.pelvovik.models.Points;
import pl.pelvovik.models.ResultClass;
import pl.pelvovik.models.RouteJson;
import pl.pelvovik.models.Routes;
import pl.pelvovik.models.Segments;
import pl.pelvovik.models.Tags;
import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.PullToRefreshViewPager;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * The inner task classes are non-static, so every task built by one instance reads and writes the
 * same mProgressDialog, numberOfPoints, mGlobalSegments and mWaitTask fields. Tasks that only need
 * getResponse may be created on a throwaway instance, because that method is static and touches
 * none of this state.
 */
public class ApiConnect {

	public static final String USER_TEST = "Testowy";
	public static final String USER_PASSWORD = "PASSWORD_PLACEHOLDER";
	public static final String CITY_WARSAW = "1";
	/**
	 * The base address is read from the "api.address" system property once, when the class
	 * initialises, and falls back to the built-in default. Every endpoint constant below is
	 * concatenated from it at that moment, so changing the property later has no effect on them.
	 */
	public static final String API_ADDRESS = System.getProperty("api.address", "https://city.example/Api/OgarnijMiasto/");

	public static final String API_GET_ROUTE_OBJECTS_ADDEDBYME = API_ADDRESS + "RouteObject/GetAddedByMe";
	/**
	 * Ends in "authorId=", so the caller appends the author id directly, for example
	 * "...&authorId=15".
	 */
	public static final String API_GET_ROUTE_OBJECTS_ADDEDBYME2 = API_ADDRESS + "RouteObject/GetAll?cityId=1&authorId=";
	public static final String API_CITIES = API_ADDRESS + "Subscription/GetCities";
	public static final String API_GET_SUBSCRIPTION = API_ADDRESS + "Subscription/GetMine";
	/**
	 * Endpoints ending in "?" expect the first query parameter with no leading "&".
	 * SubscriptionDefinition appends "id=" + id to this one.
	 */
	public static final String API_GET_DEFINITION_OF_SUBSCRIPTION = API_ADDRESS + "Subscription/Get?";
	public static String TAG = "ApiConnect";
	/**
	 * One string does three jobs: it names the SharedPreferences file, it is the key inside that
	 * file, and the same literal is used as the HTTP header name on every request. Renaming it
	 * changes all three together.
	 */
	public static final String AUTH_TOKEN = "TOKEN";

	public static final String API_POINTS = API_ADDRESS + "RouteObject/Get";
	public static final String API_GET_ROUTE_OBJECTS = API_ADDRESS + "RouteObject/Get";
	public static final String API_FACEBOOK_LOGIN = API_ADDRESS + "Account/EnsureFacebookUser";
	public static final String API_SET_SUBSCRIPTION = API_ADDRESS + "Subscription/Subscribe";
	public static final String API_SUBSCRIPTIONS = API_ADDRESS + "Subscription/GetMine";
	public static final String API_ROUTES = API_ADDRESS + "Route/Get";
	/**
	 * PutRoute sends to this address with no parameters added after the "?". The route data
	 * travels only in the JSON body.
	 */
	public static final String API_PUT_ROUTE = API_ADDRESS + "Route/RouteRequest?";
	public static final String API_GET_COMMENTS_POINT = API_ADDRESS + "RouteObject/GetComments?routeObjectId=";
	public static final String API_GET_COMMENTS_ROUTE = API_ADDRESS + "Route/GetComments?routeId=";
	public static final String API_GET_USER = API_ADDRESS + "User/GetSingle?userId=";
	public static final String API_PUT_IMAGES = API_ADDRESS + "RouteObject/PutImages?routeObjectId=";
	public static final String API_REGISTER = API_ADDRESS + "Account/Register/";
	public static final String API_LOGIN = API_ADDRESS + "Account/LogIn/";
	public static final String API_CATEGORIES = API_ADDRESS + "Category/Get";
	public static final String API_NEWS = API_ADDRESS + "News/GetForCity?cityId=";
	public static final String API_PUT_ENCOMPASSMENT = API_ADDRESS + "RouteObject/Encompassment?";
	public static final String API_DELETE_ENCOMPASSMENT = API_ADDRESS + "RouteObject/DeleteEncompassment?";
	public static final String API_GET_COMMENTS_NEWS = API_ADDRESS + "News/GetComments?newsId=";
	public static final String API_PUT_COMMENT_POINT = API_ADDRESS + "RouteObject/PutComment?routeObjectId=";
	public static final String API_POST_COMMENT_ROUTE = API_ADDRESS + "Route/NewComment?routeId=";
	public static final String API_POST_COMMENT_NEWS = API_ADDRESS + "News/NewComment?newsId=";
	public static final String API_PUT_ROUTE_OBJECT = API_ADDRESS + "RouteObject/RouteObjectRequest?";
	/**
	 * GetAll, GetAllObjectFromCategory and SearchAllObjects append their whole query after this
	 * "?", beginning with "cityId=1" or with the caller's own search string.
	 */
	public static final String API_GET_ALL_ROUTE_OBJECTS = API_ADDRESS + "RouteObject/GetAll?";
	/**
	 * Holds the PutRoute task that putRoute creates but does not start. setUpNewSegments executes
	 * it once every point of the route has an id from the server.
	 */
	private AsyncTask<String, Void, String> mWaitTask;
	public static final String API_GET_TAGS = API_ADDRESS + "Tag/Get";
	public static final String API_GET_MINE = API_ADDRESS + "User/GetMine";
	public static final String API_GET_LANGUAGES = API_ADDRESS + "User/GetLanguages";
	public static final String API_UPDATE_LANGUAGE = API_ADDRESS + "User/Put?userId=";
	public static final String API_REGISTER_DEVICE = API_ADDRESS + "Account/RegisterDevice?";
	public static final String DEVICE_ID = "a1b2";
	public static final String API_UPDATE_USER = API_ADDRESS + "Account/ChangeAccountData?";

	/**
	 * Only GetObject reads this flag. With this value the task opens or reuses the shared progress
	 * dialog and later dismisses it; any other value runs the task with no dialog.
	 */
	public static final int PLEASE_WAIT_DIALOG = 1;
	/**
	 * Shared by all inner tasks of this instance. Most tasks reuse the dialog if one is already
	 * showing, but GetAll and PutEncompassment always replace the reference. Whichever task
	 * finishes first dismisses it, even while other tasks are still running.
	 */
	private ProgressDialog mProgressDialog;
	private OnObjectsDownload mOnObjectsDownload;
	/**
	 * Countdown for getObjects. It is set to the number of requested ids and lowered once per
	 * finished store-mode GetObject. The batch callback fires when it reaches zero.
	 */
	private Integer numberOfPoints;
	/**
	 * One slot per point passed to putRoute, indexed by the point's position in that list. A slot
	 * stays null until that point's PutRouteObject succeeds, so the array doubles as the
	 * completion check in setUpNewSegments.
	 */
	private Segments[] mGlobalSegments;

	/*
	 * ASYNC TASKS
	 */

	public ApiConnect() {

	}

	/**
	 * Get user data after login
	 * 
	 * @param context
	 * @param userDao
	 */
	public void getMineData(Context context, UserDao userDao) {
		// Nothing is returned to the caller. The downloaded user is written through userDao, and
		// its id is written to preferences when the task finishes.
		GetMineData task = new GetMineData(context, userDao);
		task.execute();
	}

	public class GetMineData extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private final UserDao mUserDao;

		public GetMineData(Context context, UserDao userDao) {
			mContext = context;
			mUserDao = userDao;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				// getResponse already catches its own exceptions and returns null. A failed
				// download therefore reaches onPostExecute as a null result rather than through
				// this catch.
				response = (new ApiConnect()).getResponse(mContext, ApiConnect.API_GET_MINE);
			} catch (Exception exp) {
				Log.e(TAG, "Exp news=" + exp);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result makes Gson return null, so user.getId() throws NullPointerException;
			// that is caught below and neither the DAO write nor the preference write happens.
			// Malformed JSON is handled the same way, through JsonParseException.
			if (mUserDao != null) {
				try {
					Gson gson = new Gson();
					User user = gson.fromJson(result, User.class);
					mUserDao.insertOrReplace(user);
					// The logged-in user's id is stored as "user_id" in the "PREFERENCE" file.
					// commit() writes it synchronously before this method returns.
					SharedPreferences pref = mContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
					pref.edit().putLong("user_id", user.getId()).commit();
				} catch (JsonParseException e) {
					Log.e(TAG, "GetMineData exp: " + e.getMessage());
				} catch (NullPointerException e) {
					Log.e(TAG, "GetMineData exp: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Get user data
	 * 
	 * @param context
	 *            for SharedPreferences
	 * @param userId
	 *            id of user
	 * @param onObjectsDownload
	 *            callback for display user data
	 */
	public void getUserData(Context context, Long userId, OnObjectsDownload onObjectsDownload) {
		// Unlike getMineData, the caller does not supply a DAO. The task opens its own database
		// connection to store the user, then tells the callback that the user is ready to display.
		GetUserData task = new GetUserData(context, userId, onObjectsDownload);
		task.execute();
	}

	public class GetUserData extends AsyncTask<String, Void, String> {

		private final Context mContext;
		private final Long mUserId;
		private final OnObjectsDownload onObjectsDownload;

		public GetUserData(Context context, Long userId, OnObjectsDownload onObjectsDownload) {
			mContext = context;
			mUserId = userId;
			this.onObjectsDownload = onObjectsDownload;
		}

		@Override
		protected String doInBackground(String... params) {
			ApiConnect api = new ApiConnect();
			// getResponse returns null on a network error or an empty body, which makes
			// onPostExecute skip everything. In that case the callback is not called at all.
			return api.getResponse(mContext, API_GET_USER + mUserId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					Gson gson = new Gson();
					User user = gson.fromJson(result, User.class);
					// Opens its own helper on the "ogarnij-miasto-db" database instead of using a
					// caller's session. The connection is closed right after the single
					// insertOrReplace, so the write does not keep a second handle open.
					DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, "ogarnij-miasto-db", null);
					SQLiteDatabase db = helper.getWritableDatabase();
					DaoMaster daoMaster = new DaoMaster(db);
					DaoSession daoSession = daoMaster.newSession();
					UserDao userDao = daoSession.getUserDao();
					userDao.insertOrReplace(user);
					db.close();
					// The callback is reached only after a successful store. A JSON, null or
					// database error is logged and the callback is never called, so callers cannot
					// rely on hearing about failures here.
					onObjectsDownload.onObjectsDownload(true);
					Log.v(TAG, "Gets user data " + user.getId() + ": " + user.getDisplayName());

				} catch (JsonSyntaxException e) {
					Log.e(TAG, "getUserData exception:" + e.getMessage() + "\nresult:" + result);
				} catch (NullPointerException e) {
					Log.e(TAG, "getUserData exception:" + e.getMessage() + "\nresult:" + result);
				} catch (SQLiteCantOpenDatabaseException e) {
					Log.e(TAG, "getUserData exception:" + e.getMessage() + "\nresult:" + result);
				}
			}
		}

	}

	public void getTags(Context context, TagDao tagDao) {
		GetTags task = new GetTags(context, tagDao);
		task.execute();
	}

	/**
	 * flag selects the target: 0 is a route object comment sent with PUT, 1 a route comment and
	 * any other value a news comment, both sent with POST. intent is handed back to the activity
	 * as its result when the task finishes.
	 */
	public void setComment(Activity activity, Long id, String text, int flag, Intent intent) {
		PutComment task = new PutComment(activity, id, text, flag, intent);
		task.execute();
	}

	// =============================================================
	// UPDATE USER
	// =============================================================

	public class UpdateUser extends AsyncTask<String, String, String> {

		Context mContext;
		String mJson;
		OnObjectsDownload mOnObjectsDownload;

		public UpdateUser(Context context, String json, OnObjectsDownload onObjectsDownload) {
			mContext = context;
			mJson = json;
			mOnObjectsDownload = onObjectsDownload;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(API_UPDATE_USER);
				httpPost.addHeader(new BasicHeader("Content-Type", "application/json"));
				// If no token was ever saved, getString returns null and the header is sent with a
				// null value. The same holds for every request in this class.
				httpPost.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
				// The body may carry the account password, so it is not logged
				Log.v(TAG, "UpdateUser JSON");
				StringEntity entity = new StringEntity(mJson, "utf-8");
				httpPost.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity resp = httpResponse.getEntity();
				response = EntityUtils.toString(resp);
				Log.v(TAG, "UpdateUser response: " + response);
			} catch (Exception exp) {
				Log.e(TAG, "Exp UpdateUser=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An already-visible dialog is reused rather than stacked, so nested or concurrent
			// tasks do not open several dialogs.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				// The server reports a wrong current password only through this exact text. Any
				// change in wording on the server sends the reply into the JSON branch below,
				// where it fails to parse and is reported as false instead of showing the password
				// dialog.
				if (result.equals("Error while changing account data: Cannot validate current user. Invalid password.")) {
					Utils.dialog(mContext, mContext.getString(R.string.error_bad_password));
				} else {
					try {
						Gson gson = new Gson();
						// The parsed object is thrown away. Parsing only checks that the reply is
						// valid ResultClass JSON: success reports true, and a parse error reports
						// false.
						gson.fromJson(result, ResultClass.class);
						mOnObjectsDownload.onObjectsDownload(true);
					} catch (Exception e) {
						Log.e(TAG, "Update user exp: " + e.getMessage());
						mOnObjectsDownload.onObjectsDownload(false);
					}
				}
			} else {
				mOnObjectsDownload.onObjectsDownload(false);
			}
			super.onPostExecute(result);
		}

	}

	public void updateUser(Context context, String json, OnObjectsDownload onObjectsDownload) {
		UpdateUser task = new UpdateUser(context, json, onObjectsDownload);
		task.execute();
	}

	// =============================================================
	// GET OBJECT
	// =============================================================

	public class GetObject extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private final long mId;
		private OnPointDownloaded mOnPointDownloaded;
		private DaoSession mDaoSession;
		private final int mFlag;

		/**
		 * Callback mode: the first route object in the reply goes to onPointDownloaded, and
		 * nothing is stored.
		 */
		public GetObject(Context context, OnPointDownloaded onPointDownloaded, long id, int flag) {
			mContext = context;
			mOnPointDownloaded = onPointDownloaded;
			mId = id;
			mFlag = flag;
		}

		/**
		 * Store mode: with a DaoSession the first route object is inserted into the point table,
		 * and completion is reported through the outer downloadedPoint counter instead of a
		 * per-object callback.
		 */
		public GetObject(Context context, long id, DaoSession daoSession, int flag) {
			mContext = context;
			mId = id;
			mDaoSession = daoSession;
			mFlag = flag;
		}

		@Override
		protected void onPreExecute() {
			if (mFlag == PLEASE_WAIT_DIALOG) {
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					mProgressDialog = Utils.progressDialog(mContext);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			ApiConnect api = new ApiConnect();
			try {
				// Requests a single route object with "?id=", for example "RouteObject/Get?id=42".
				// The reply is a Points wrapper that may hold zero or more objects.
				response = api.getResponse(mContext, API_GET_ROUTE_OBJECTS + "?id=" + mId);
			} catch (Exception exp) {
				Log.e(TAG, "Exp subscriptions=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Gson gson = new Gson();
			// Gson returns null for a null result, which is the failure case getResponse produces.
			// Malformed JSON, however, throws here, since there is no try around this call.
			Points points = gson.fromJson(result, Points.class);
			if (points != null) {
				if (mDaoSession == null) {
					// An empty routeObjects list in callback mode leaves the callback uncalled.
					// Only a null Points reply produces the null callback below.
					if (points.getRouteObjects().size() > 0) {
						if (mOnPointDownloaded != null) {
							mOnPointDownloaded.onPointDownloaded(points.getRouteObjects().get(0));
						}
					}
				} else {
					if (points.getRouteObjects().size() > 0) {
						// Only the first object of the reply is kept. An empty list stores nothing
						// but still counts toward the batch.
						mDaoSession.getPointDao().insert(points.getRouteObjects().get(0));
					}
					downloadedPoint();
				}

			} else {
				if (mOnPointDownloaded != null) {
					mOnPointDownloaded.onPointDownloaded(null);
				}
				// A failed reply counts too in store mode, so the batch still reports once every
				// reply is in.
				if (mDaoSession != null) {
					downloadedPoint();
				}
			}
			// Dismisses the dialog only for tasks that asked for it through PLEASE_WAIT_DIALOG,
			// mirroring onPreExecute.
			if (mFlag == PLEASE_WAIT_DIALOG) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * A watchdog for a running AsyncTask. PutRouteObject schedules it on a java.util.Timer so that
	 * a stalled image upload is cancelled and reported as a null point.
	 */
	public class MyTimerTask extends TimerTask {

		private final AsyncTask<String, String, String> mAsyncTask;
		private final OnPointDownloaded mOnPointDownloaded;

		public MyTimerTask(AsyncTask<String, String, String> task, OnPointDownloaded onPointDownloaded) {
			mAsyncTask = task;
			mOnPointDownloaded = onPointDownloaded;
		}

		/**
		 * Runs on the Timer's own thread, not the UI thread, so the null callback below is also
		 * called off the UI thread. If the task has already finished, nothing happens.
		 */
		public void run() {
			if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.e(TAG, "MyTimerTask time out.\t CloseTask");
				// cancel(true) interrupts the background thread. The AsyncTask then skips
				// onPostExecute and calls onCancelled instead, so the watchdog's null callback is
				// the only report the caller gets.
				mAsyncTask.cancel(true);
				if (mOnPointDownloaded != null) {
					mOnPointDownloaded.onPointDownloaded(null);
				}
			}

		}
	};

	public void getObject(Context context, OnPointDownloaded onPointDownloaded, long id, int flag) {
		GetObject task = new GetObject(context, onPointDownloaded, id, flag);
		task.execute();
	}

	/**
	 * Returns the running task so the caller can cancel it or wait on it with get(). Apart from
	 * that it behaves exactly like the void overload.
	 */
	public AsyncTask<String, Void, String> getObject(Context context, OnPointDownloaded onPointDownloaded, long id, int flag, boolean getBack) {
		GetObject task = new GetObject(context, onPointDownloaded, id, flag);
		return task.execute();
	}

	public void getObjects(Context context, List<Long> ids, OnObjectsDownload onObjectsDownload, DaoSession daoSession) {
		// With an empty id list the counter is set to 0 and no task starts. downloadedPoint is
		// then never called, so the batch callback never fires.
		numberOfPoints = ids.size();
		mOnObjectsDownload = onObjectsDownload;
		for (Long id : ids) {
			// PLEASE_WAIT_DIALOG lets each task show the shared dialog. Passing the
			// session puts GetObject in store mode, where it reports through downloadedPoint
			// instead of a callback.
			GetObject task = new GetObject(context, id, daoSession, PLEASE_WAIT_DIALOG);
			task.execute();
		}
	}

	/**
	 * Always called from onPostExecute on the UI thread, so the decrements happen one at a time.
	 * For three ids the counter goes 3, 2, 1, 0, and the callback fires once, on the last reply.
	 */
	private void downloadedPoint() {
		// Every store-mode reply reaches this, whether it parsed or not.
		numberOfPoints--;
		if (numberOfPoints == 0) {
			// Reports true even when some replies failed or held no object. The callback only
			// signals that every request has finished, not that every point was stored.
			mOnObjectsDownload.onObjectsDownload(true);
		}
	}

	// ==================================================================================================================
	// GET OBJECT SYNC
	// ==================================================================================================================

	public class GetObjectSync extends AsyncTask<String, Void, Point> {
		private final Context mContext;
		private final DaoSession mDaoSession;
		private final Long mId;

		/**
		 * Meant to be run through getRouteObject, which waits on the result. The stored copy of
		 * the point is updated in onPostExecute, after that wait may already have returned.
		 */
		public GetObjectSync(Context context, Long id, DaoSession daoSession) {
			mContext = context;
			mId = id;
			mDaoSession = daoSession;
		}

		@Override
		protected Point doInBackground(String... params) {
			Gson gson = new Gson();
			Points points;
			Point point = null;
			String response = getResponse(mContext, API_GET_ROUTE_OBJECTS + "?id=" + mId);
			try {
				points = gson.fromJson(response, Points.class);
				// A reply with an empty list throws IndexOutOfBoundsException, and an unparsable
				// one throws a JSON exception. Both are caught, so the task yields null and
				// nothing is stored.
				point = points.getRouteObjects().get(0);

			} catch (Exception e) {
				Log.v(TAG, "" + response);
				Log.e(this.getClass().getName(), "Exp GetObjectSync=" + e);
			}
			return point;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Point result) {
			super.onPostExecute(result);
			if (result != null) {
				super.onPostExecute(result);
				PointDao pointDao = mDaoSession.getPointDao();
				// Checks by id whether the point is already stored, to choose between update and
				// insert.
				Long count = pointDao.queryBuilder().where(PointDao.Properties.Id.eq(mId)).count();
				// When the server gives no main picture, the first entry of the pictures list is
				// promoted to main picture before storing. For example, pictures [a, b] with no
				// main picture stores a as the main picture.
				if ((result.getMainPicture() == null) && (result.getPictures() != null && result.getPictures().size() > 0)) {
					result.setMainPicture(result.getPictures().get(0));
				}
				if (count != null && count > 0) {
					Point p = pointDao.queryBuilder().where(PointDao.Properties.Id.eq(mId)).unique();
					// The local favourite flag is copied onto the fresh server copy before the
					// update, so refreshing a point does not clear a favourite the user set on
					// this device.
					result.setFavourite(p.getFavourite());
					pointDao.update(result);
				} else {
					pointDao.insertOrReplace(result);
				}
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

		}
	}

	public Point getRouteObject(Context context, Long id, DaoSession daoSession) {
		Point point = null;
		try {
			// get() blocks the calling thread for up to 45 seconds. On timeout or any other
			// failure the exception is caught and null is returned, but the task keeps running and
			// may still store the point later. The returned Point is the one from doInBackground,
			// and onPostExecute may still change it afterwards.
			point = new GetObjectSync(context, id, daoSession).execute().get(45, TimeUnit.SECONDS);
		} catch (Exception exp) {
			Log.e(TAG, "getRouteObject() exp: " + exp.getMessage());
		}

		return point;
	}

	// ===========================================================
	// GET ALL OBJECTS FROM CATEGORY
	// ===========================================================

	public class GetAllObjectFromCategory extends AsyncTask<String, Void, AllObjectsApi> {

		private final Activity mActivity;
		private final int mCategoryId;
		private final PointDao mPointDao;

		/**
		 * daoSession must not be null, because only its point DAO is kept. It is used while
		 * building the list to reuse locally cached main pictures.
		 */
		public GetAllObjectFromCategory(Activity activity, int categoryId, DaoSession daoSession) {
			mActivity = activity;
			mCategoryId = categoryId;
			mPointDao = daoSession.getPointDao();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mActivity);
			}
		}

		@Override
		protected AllObjectsApi doInBackground(String... params) {
			Gson gson = new Gson();
			AllObjectsApi allObjects = null;
			String response;
			// CategoryUtil.ALL_ID drops the categoryId parameter. Both requests are fixed to
			// cityId=1 and objectType=1, so only route objects are asked for.
			if (mCategoryId == CategoryUtil.ALL_ID) {
				response = getResponse(mActivity, API_GET_ALL_ROUTE_OBJECTS + "cityId=1" + "&objectType=1");
			} else {
				response = getResponse(mActivity, API_GET_ALL_ROUTE_OBJECTS + "cityId=1" + "&objectType=1" + "&categoryId=" + mCategoryId);
			}
			try {
				// The reply goes to the log through Utils.printBigString; the "." appended to it
				// does not reach the parsed data.
				Utils.printBigString(TAG, (response + "."));
				allObjects = gson.fromJson(response, AllObjectsApi.class);
			} catch (Exception e) {
				Log.v(TAG, "" + response);
				Log.e(this.getClass().getName(), "Exp GetObjectSync=" + e);
			}
			return allObjects;
		}

		@Override
		protected void onPostExecute(AllObjectsApi result) {
			if (result != null) {
				super.onPostExecute(result);
				// The dialog is dismissed before the activity is updated, in both branches.
				Log.v(TAG, "size: " + result.getObjects().length);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				((MapActivity) mActivity).setListValues(allObjectsToPoint(result));
				((MapActivity) mActivity).setObjectsAreDownloaded(true);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				((MapActivity) mActivity).setObjectsAreDownloaded(false);
				Log.e(TAG, "Error while downloading all objects!");
				// On failure the activity's flag is set to false and an error dialog is shown,
				// with no retry.
				Utils.dialog(mActivity, mActivity.getResources().getString(R.string.error_download_objects));
			}

		}

		/**
		 * Converts each summary into an in-memory Point; the results are not written to the
		 * database here. The object id is passed for both id parameters of the Point constructor.
		 */
		private List<Point> allObjectsToPoint(AllObjectsApi tab) {
			List<Point> pointList = new ArrayList<Point>();
			for (AllObjects obj : tab.getObjects()) {
				Point point;
				String imageUri;
				// The image from the stored point is used only when exactly one row with this id
				// exists. Otherwise the summary's imageUri is used.
				if (mPointDao.queryBuilder().where(PointDao.Properties.Id.eq(obj.getObjectId())).count() == 1) {
					Point p = mPointDao.queryBuilder().where(PointDao.Properties.Id.eq(obj.getObjectId())).unique();
					imageUri = p.getMainPicture();
				} else {
					imageUri = obj.getImageUri();
				}
				point = new Point(obj.getObjectId(), obj.getObjectId(), imageUri, obj.getCategoryId(), obj.getTitle(), obj.getLocation(), obj.getAuthorId(),
						obj.getShortDescription());
				pointList.add(point);
			}
			return pointList;

		}

	}

	public void getAllObjectsFromCategory(Activity activity, int categoryId, DaoSession daoSession) {
		GetAllObjectFromCategory task = new GetAllObjectFromCategory(activity, categoryId, daoSession);
		task.execute();
	}

	// ===========================================================
	// GET POINTS
	// ===========================================================

	public class GetPoints extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private final PointDao mPointDao;
		private final PictureDao mPictureDao;
		private final OnObjectsDownload mOnObjectsDownload;

		public GetPoints(Context context, PointDao pointDao, PictureDao pictureDao) {
			mContext = context;
			mPointDao = pointDao;
			mPictureDao = pictureDao;
			// The context must also implement OnObjectsDownload, or the constructor throws
			// ClassCastException. It is later cast to Activity as well, on failure.
			mOnObjectsDownload = (OnObjectsDownload) mContext;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			ApiConnect api = new ApiConnect();
			try {
				// Fetches all route objects for city 1 in one request, with no paging.
				response = api.getResponse(mContext, API_POINTS + "?cityId=1");
			} catch (Exception exp) {
				Log.e(TAG, "Exp GetPoints=" + exp);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Gson gson = new Gson();
				Points points = gson.fromJson(result, Points.class);
				// A reply whose overall count is 0 stores nothing but still reports true below.
				if (points.getOverallCount() != 0) {
					for (Point point : points.getRouteObjects()) {
						// Each picture URI becomes its own Picture row, with a null id and the
						// point's id as its owner, before the point itself is inserted.
						for (String uri : point.getPicturesApi()) {
							mPictureDao.insert(new Picture(null, uri, point.getId()));
						}
						// The first API picture becomes the main picture when none is set or the
						// set value is empty, provided that first entry is not null.
						if ((point.getMainPicture() == null || point.getMainPicture().isEmpty()) && (point.getPicturesApi() != null && point.getPicturesApi().size() > 0)) {
							if (point.getPicturesApi().get(0) != null) {
								point.setMainPicture(point.getPicturesApi().get(0));
							}
						}
						mPointDao.insert(point);
					}
				}
				// Reaching this line means every point and picture was inserted without an
				// exception.
				mOnObjectsDownload.onObjectsDownload(true);
			} catch (Exception exp) {
				Log.e(TAG, "GetPoints: " + exp.getMessage());
				((Activity) mContext).finish();
			}
		}

	}

	public void getPoints(Context context, PointDao pointDao, PictureDao pictureDao) {
		GetPoints task = new GetPoints(context, pointDao, pictureDao);
		task.execute();
	}

	// ==================================================================
	// REGISTER DEVICE
	// ==================================================================

	public class RegisterDevice extends AsyncTask<String, String, String> {
		private final Context mContext;
		private final String mDeviceId;

		public RegisterDevice(Context context, String deviceId) {
			mContext = context;
			mDeviceId = deviceId;
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts as the empty string, so a caught exception yields "" rather than null. There
			// is no onPostExecute, so the value is discarded either way.
			String response = "";
			try {
				ApiConnect api = new ApiConnect();
				// Registers the device through GET query parameters, with the system fixed to
				// "Android". The id is appended without encoding.
				response = api.getResponse(mContext, API_REGISTER_DEVICE + "deviceId=" + mDeviceId + "&system=Android");
			} catch (Exception exp) {
				Log.e(TAG, "Exp register device=" + exp.getMessage());
			}
			return response;
		}

	}

	public void setRegisterDevice(Context context, String deviceId) {
		RegisterDevice task = new RegisterDevice(context, deviceId);
		task.execute();
	}

	public class GetCommentsAsync extends AsyncTask<String, Void, String> {

		private final Context mContext;
		private String mUri;
		private final Long mId;
		private final OnCommentsDownloaded mOnCommentsDownloaded;

		public GetCommentsAsync(Context context, Long id, int flag, OnCommentsDownloaded onCommentsDownloaded) {
			mContext = context;
			mId = id; // object id
			mOnCommentsDownloaded = onCommentsDownloaded;
			Log.v(TAG, "flag: " + flag + " id obj: " + mId);

			// flag chooses the comment source: 0 route object, 1 route, any other value news. The
			// id is appended directly to the chosen URL.
			if (flag == 0) {
				mUri = API_GET_COMMENTS_POINT;
			} else if (flag == 1) {
				mUri = API_GET_COMMENTS_ROUTE;
			} else {
				mUri = API_GET_COMMENTS_NEWS;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				response = getResponse(mContext, mUri + mId);
			} catch (Exception exp) {
				Log.e(TAG, "Exp GetCommentsAsync=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v(TAG, "GetCommentsAsync: " + mId + " " + result);

			Gson gson = new Gson();
			Comments comments = gson.fromJson(result, Comments.class);
			// The callback fires only when at least one comment came back. An empty or failed
			// download leaves it uncalled, so callers must not wait on it.
			if (comments != null && comments.getOverallCount() != 0) {
				mOnCommentsDownloaded.onCommentsDownloaded(Arrays.asList(comments.getComments()));
			}

			// Dismisses the shared dialog if one is showing, even though this task never opened
			// it. A dialog opened by the caller or by another task is closed here.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	}

	public AsyncTask<String, Void, String> getCommentsAsync(Context context, Long id, int flag, OnCommentsDownloaded onCommentsDownloaded) {
		GetCommentsAsync task = new GetCommentsAsync(context, id, flag, onCommentsDownloaded);
		return task.execute();
	}

	/**
	 * The task only logs the definition it receives. Nothing is stored and no callback exists.
	 */
	public void getSubscriptionDefinition(Context context, Long id) {
		SubscriptionDefinition task = new SubscriptionDefinition(context, id);
		task.execute();
	}

	// ================================================================
	// GET MY SUBSTIPTION
	// ================================================================

	public class GetMySubscriptions extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private final SubscriptionDao mSubscriptionDao;
		private final SubscriptionCityDao mSubscriptionCityDao;

		public GetMySubscriptions(Context context, SubscriptionDao subscriptionDao, SubscriptionCityDao subscriptionCityDao) {
			mContext = context;
			mSubscriptionDao = subscriptionDao;
			mSubscriptionCityDao = subscriptionCityDao;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			ApiConnect api = new ApiConnect();
			try {
				response = api.getResponse(mContext, API_SUBSCRIPTIONS);
			} catch (Exception exp) {
				Log.e(TAG, "Exp GetMySubsctiptions=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<Subscription>>() {
				}.getType();
				// The reply is a JSON array of Subscription, read through a TypeToken. A null
				// result gives a null list, whose size() call throws into the catch below.
				List<Subscription> subscriptionList = gson.fromJson(result, type);
				if (subscriptionList.size() > 0) {
					for (Subscription subscription : subscriptionList) {
						// Uses insert, not insertOrReplace, so a subscription id that is already
						// stored throws here. The catch then skips this subscription and every one
						// after it.
						mSubscriptionDao.insert(subscription);
						// Starts one extra request per subscription to fetch its definition. That
						// task runs independently and its reply is only logged.
						getSubscriptionDefinition(mContext, subscription.getId());
						// One join row is written per city of the subscription, linking the city
						// id to the subscription id.
						for (Long cityId : subscription.getCityIds()) {
							mSubscriptionCityDao.insertOrReplace(new SubscriptionCity(cityId, subscription.getId()));
						}
					}

				}
			} catch (Exception exp) {
				Log.e(TAG, "GetMySubsctiptions exp: " + exp.getMessage());
			}

		}
	}

	public void getSubscriptionsMy(Context context, SubscriptionDao subscriptionDao, SubscriptionCityDao subscriptionCityDao) {
		GetMySubscriptions task = new GetMySubscriptions(context, subscriptionDao, subscriptionCityDao);
		task.execute();
	}

	// =================================================================
	// GET ROUTES
	// =================================================================

	public class GetRoutes extends AsyncTask<String, Void, String> {

		private final Activity mActivity;
		/**
		 * Stays null when the list constructor is used, and that null is what makes doInBackground
		 * request all routes of city 1 instead of one route by id.
		 */
		private Long mId;
		private OnRouteDownloaded mOnRouteDownloaded;
		private OnRoutesDownloaded mOnRoutesDownloaded;
		private boolean isNewRoute;

		/**
		 * Single-route mode: the reply goes to onRouteDownloaded. The Long passed by getRoute is
		 * unboxed into this long parameter.
		 */
		public GetRoutes(Activity activity, long routeId, OnRouteDownloaded onRouteDownloaded) {
			mActivity = activity;
			mId = routeId;
			mOnRouteDownloaded = onRouteDownloaded;
		}

		/**
		 * List mode: the whole Routes reply goes to onRoutesDownloaded together with isNewRoute,
		 * which is passed through unchanged.
		 */
		public GetRoutes(Activity activity, Boolean isNewRoute, OnRoutesDownloaded onRoutesDownloaded) {
			mActivity = activity;
			this.isNewRoute = isNewRoute;
			mOnRoutesDownloaded = onRoutesDownloaded;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mActivity);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				if (mId != null) {
					response = getResponse(mActivity, API_ROUTES + "?id=" + mId);
				} else {
					response = getResponse(mActivity, API_ROUTES + "?cityId=1");
				}
			} catch (Exception exp) {
				Log.e(TAG, "Exp GetRoutes=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				try {
					Gson gson = new Gson();
					Routes routes = gson.fromJson(result, Routes.class);
					// In list mode the parsed Routes object is passed on even if it holds no
					// routes. In single mode the callback is called only when the count is above
					// zero, so an empty reply gets no callback.
					if (mOnRoutesDownloaded != null) {
						mOnRoutesDownloaded.onRoutesDownloaded(routes, isNewRoute);
					} else if (routes.getOverallCount() > 0) {
						Route route = routes.getRoutes().get(0);
						mOnRouteDownloaded.onRouteDownloaded(route);
					}
				} catch (Exception e) {
					Log.e(TAG, "GetRoutes exp: " + e.getMessage());
					// Any parse or access error reports null to whichever callback this task was
					// built with.
					if (mOnRoutesDownloaded != null) {
						mOnRoutesDownloaded.onRoutesDownloaded(null, isNewRoute);
					} else if (mOnRouteDownloaded != null) {
						mOnRouteDownloaded.onRouteDownloaded(null);
					}
				}
			} else {
				if (mOnRoutesDownloaded != null) {
					mOnRoutesDownloaded.onRoutesDownloaded(null, isNewRoute);
				} else if (mOnRouteDownloaded != null) {
					mOnRouteDownloaded.onRouteDownloaded(null);
				}
			}
		}

	}

	public void getRoute(Activity activity, Long id, OnRouteDownloaded onRouteDownloaded) {
		GetRoutes task = new GetRoutes(activity, id, onRouteDownloaded);
		task.execute();
	}

	public void getAllRoutes(Activity activity, boolean isNewRoute, OnRoutesDownloaded onRoutesDownloaded) {
		GetRoutes task = new GetRoutes(activity, isNewRoute, onRoutesDownloaded);
		task.execute();
	}

	// ===========================================================
	// GET NEWS FOR CITY
	// ===========================================================

	public class GetNewsForCity extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private final int mCityID;

		private final PointDao mPointDao;
		private final NewsDao mNewsDao;
		private PullToRefreshListView mPullToRefreshListView;
		private Integer mSize;
		private List<News> mNewsList;
		private NewsListAdapter mNewsAdapter;

		public GetNewsForCity(Context context, int cityID, PointDao pointDao, NewsDao newsDao) {
			mContext = context;
			mCityID = cityID;
			mPointDao = pointDao;
			mNewsDao = newsDao;
		}

		/**
		 * Paging mode: pull-to-refresh list, current list size, backing list and adapter. The
		 * newly found news are appended to newsList, and the adapter is refreshed when the list
		 * grew.
		 */
		public GetNewsForCity(Context context, int cityID, PointDao pointDao, NewsDao newsDao, Integer size, PullToRefreshListView pullToRefreshListView, List<News> newsList,
				NewsListAdapter newsAdapter) {
			this(context, cityID, pointDao, newsDao);
			mPullToRefreshListView = pullToRefreshListView;
			mSize = size;
			mNewsList = newsList;
			mNewsAdapter = newsAdapter;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				// Without a size the server's default page is requested. With one, the next ten
				// are requested after the ones already shown, for example "&skip=20&take=10" when
				// 20 are listed.
				if (mSize == null) {
					response = (new ApiConnect()).getResponse(mContext, API_NEWS + mCityID);
				} else {
					response = (new ApiConnect()).getResponse(mContext, API_NEWS + mCityID + "&skip=" + mSize + "&take=10");
				}
			} catch (Exception exp) {
				Log.e(TAG, "Exp news=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v(TAG, "news result: " + result);
			Gson gson = new Gson();
			CityNews cityNews = new CityNews();
			try {
				// A null result makes Gson return null and goes to the "No news" branch. A syntax
				// error is caught and the default CityNews built above is used instead.
				cityNews = gson.fromJson(result, CityNews.class);
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "GetNewsForCity exp: " + e.getMessage());
			}
			if (cityNews != null && cityNews.getOverallCount() != 0) {

				List<News> newsList = Arrays.asList(cityNews.getNews());
				for (News news : newsList) {
					// Only news whose id is not yet stored are inserted and appended.
					// Already-known news are skipped entirely, including their point links.
					Long count = mNewsDao.queryBuilder().where(NewsDao.Properties.Id.eq(news.getId())).count();
					if (count == null || count == 0) {
						mNewsDao.insertOrReplace(news);
						if (mNewsList != null) {
							mNewsList.add(news);
						}
						// Each object id listed in the news item gets this news id written onto
						// the matching stored point. Ids with no local point are skipped.
						if (news.getObjectIdsList().size() >= 1) {
							for (Long id : news.getObjectIdsList()) {
								Point point = mPointDao.queryBuilder().where(PointDao.Properties.Id.eq(id)).unique();
								if (point != null) {
									point.setNewsId(news.getId());
									mPointDao.update(point);
								}
							}

						}
					}
				}
				// The adapter and the activity are notified only in paging mode and only when the
				// list grew. For example, with mSize 20 and three new items the list holds 23,
				// which is more than 20, so the notification runs. The context must then be a
				// CityNewsActivity.
				if (mSize != null && mNewsList.size() > mSize) {
					mNewsAdapter.notifyDataSetChanged();
					((CityNewsActivity) mContext).onObjectsDownload(true);
				}
			} else {
				Log.e(TAG, "GetNewsForCity No news");
			}
			// The pull-to-refresh spinner is stopped whether or not anything was loaded, so a
			// failed refresh does not leave it running.
			if (mPullToRefreshListView != null) {
				mPullToRefreshListView.invalidate();
				mPullToRefreshListView.onRefreshComplete();
			}

		}
	}

	public void getNews(Context context, PointDao pointDao, NewsDao newsDao) {
		// City id 1 is passed explicitly, matching the cityId=1 used by the other requests here.
		GetNewsForCity task = new GetNewsForCity(context, 1, pointDao, newsDao);
		task.execute();
	}

	public void getNews(Context context, PointDao pointDao, NewsDao newsDao, Integer size, PullToRefreshListView pullToRefreshListView, List<News> newsList, NewsListAdapter newsAdapter) {
		GetNewsForCity task = new GetNewsForCity(context, 1, pointDao, newsDao, size, pullToRefreshListView, newsList, newsAdapter);
		task.execute();

	}

	public void putRouteObject(Context context, Point point, Long id, PointDao pointDao) {
		// With an id the task updates that existing object on the server and stores the local
		// point on success. Pictures are not uploaded in this mode.
		PutRouteObject task = new PutRouteObject(context, point, id, pointDao);
		task.execute();
	}

	public void putRouteObject(Context context, Point point, DaoSession daoSession, OnPointDownloaded onPointDownloaded) {
		// Create mode: the new object is sent, its pictures are uploaded with PutImages, and
		// onPointDownloaded receives the server's point, or null on failure.
		PutRouteObject task = new PutRouteObject(context, point, daoSession, onPointDownloaded);
		task.execute();
	}

	/**
	 * Sends every point of the route first; the route itself is sent once all
	 * segments are known (see setUpNewSegments).
	 */
	public void putRoute(Context context, List<Point> pointsList, String title, int category, DaoSession daoSession, OnRouteDownloaded onRouteDownload) {
		// Resets the segment slots for this route. Starting a second putRoute on the same instance
		// before the first finishes replaces both this array and the waiting task.
		mGlobalSegments = new Segments[pointsList.size()];
		mWaitTask = new PutRoute(context, pointsList, title, category, daoSession, onRouteDownload);
		for (int i = 0; i < pointsList.size(); i++) {
			// Each point is sent with its list index as segment id, which becomes its slot in
			// mGlobalSegments. An empty list starts no task, so the route itself is never sent.
			PutRouteObject task = new PutRouteObject(context, pointsList.get(i), daoSession, i);
			task.execute();
		}
	}

	/**
	 * Called from PutRouteObject.onPostExecute on the UI thread, in whatever order the points
	 * finish. It fills slot i with the server id of the point, then scans for empty slots. For
	 * three points finishing in the order 2, 0, 1, only the third call finds no null and starts
	 * PutRoute. A point that fails never fills its slot, so the route is not sent and no route
	 * callback fires.
	 */
	public void setUpNewSegments(Integer id, Integer i) {
		mGlobalSegments[i] = new Segments();
		mGlobalSegments[i].setRouteObjectId(id);
		Log.v(TAG, "Added segments " + i);
		Boolean isFinished = true;
		for (int j = 0; j < mGlobalSegments.length; j++) {
			if (mGlobalSegments[j] == null) {
				isFinished = false;
			}
		}
		if (isFinished) {
			Log.v(TAG, "All route objects sent.");
			// An AsyncTask can be executed only once. The full scan therefore has to report
			// "finished" only on the call that fills the last slot.
			mWaitTask.execute();
		}
	}

	public class PutRouteObject extends AsyncTask<String, String, Point> {

		private final Point mPoint;
		private final Context mContext;
		private final PointDao mPointDao;
		private Long mId;
		private Integer mSegmentId;
		private final String[] mTags;
		private PictureDao mPictureDao;
		private OnPointDownloaded mOnPointDownloaded;

		/**
		 * Base constructor. The point's tags are read once here, so tags changed on the point
		 * afterwards are not sent.
		 */
		public PutRouteObject(Context context, Point point, PointDao pointDao) {
			mPoint = point;
			mContext = context;
			mPointDao = pointDao;
			mTags = point.getTags();
		}

		public PutRouteObject(Context context, Point point, Long id, PointDao pointDao) {
			this(context, point, pointDao);
			mId = id;

		}

		/**
		 * Route mode: after success the server id is passed to setUpNewSegments under segmentId,
		 * and pictures go through PutImages without a point callback.
		 */
		public PutRouteObject(Context context, Point point, DaoSession daoSession, int segmentId) {
			this(context, point, daoSession.getPointDao());
			mSegmentId = segmentId;
			mPictureDao = daoSession.getPictureDao();
		}

		public PutRouteObject(Context context, Point point, DaoSession daoSession, OnPointDownloaded onPointDownloaded) {
			this(context, point, daoSession.getPointDao());
			mPictureDao = daoSession.getPictureDao();
			mOnPointDownloaded = onPointDownloaded;
		}

		@Override
		protected Point doInBackground(String... params) {
			Point point = null;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut httpPut;
				if (mId == null) {
					// Tags go into the query string, each followed by ";". For tags {"a", "b"}
					// this gives "tags=a;b;". The values are appended as they are.
					if (mTags != null && mTags.length > 0) {
						StringBuilder builder = new StringBuilder();
						for (String s : mTags) {
							builder.append(s);
							builder.append(";");
						}
						httpPut = new HttpPut(API_PUT_ROUTE_OBJECT + "tags=" + builder.toString());
					} else {
						httpPut = new HttpPut(API_PUT_ROUTE_OBJECT);
					}
				} else {
					if (mTags != null && mTags.length > 0) {
						StringBuilder builder = new StringBuilder();
						for (String s : mTags) {
							builder.append(s);
							builder.append(";");
						}
						// A non-null mId turns the request into an update of that route object.
						// Tags, if any, follow after "&".
						httpPut = new HttpPut(API_PUT_ROUTE_OBJECT + "routeObjectId=" + mId + "&tags=" + builder.toString());
					} else {
						httpPut = new HttpPut(API_PUT_ROUTE_OBJECT + "routeObjectId=" + mId);
					}
				}
				httpPut.addHeader(new BasicHeader("Content-Type", "application/json"));
				httpPut.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));

				Gson gson = new Gson();
				// The body is assembled field by field, not from the whole Point. CityId and
				// LanguageId are fixed at 1, and DistrictId, Website and OpeningHours are sent as
				// empty strings.
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("Description", mPoint.getDescription());
				jsonObject.addProperty("CategoryId", mPoint.getCategoryId());
				jsonObject.addProperty("Name", mPoint.getName());
				jsonObject.addProperty("CityId", 1);
				jsonObject.addProperty("DistrictId", "");
				jsonObject.addProperty("Location", mPoint.getLocation());
				jsonObject.addProperty("Website", "");
				jsonObject.addProperty("OpeningHours", "");
				jsonObject.addProperty("LanguageId", 1);

				String json = gson.toJson(jsonObject);

				StringEntity entity = new StringEntity(json, "utf-8");
				httpPut.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPut);
				HttpEntity resp = httpResponse.getEntity();
				String response = EntityUtils.toString(resp);
				Log.v("PutRouteObject", "response: " + response);
				// The server's reply is expected to be the saved route object. A reply that does
				// not parse is caught and leaves point null.
				point = gson.fromJson(response, Point.class);
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "JsonSyntaxException PutRouteObject=" + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException PutRouteObject=" + e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException PutRouteObject=" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "IOException PutRouteObject=" + e.getMessage());
			}

			return point;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// As in most tasks here, a dialog already showing is reused, so the point tasks of a
			// putRoute share one.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected void onPostExecute(Point result) {
			super.onPostExecute(result);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Success requires a parsed point that also carries a server id. Otherwise the failure
			// branch below runs.
			if (result != null && result.getId() != null) {
				if (mId != null) {
					// Update mode stores the locally edited point rather than the server's reply.
					mPointDao.update(mPoint);
					Log.v(TAG, "update: " + result.getId() + " " + result.getName());
				} else {
					try {
						// Create mode starts the picture upload right away and arms a watchdog for
						// 300000 ms, which is five minutes. If the upload has not finished by then
						// it is cancelled and the callback receives null.
						MyTimerTask myTask = new MyTimerTask(new PutImages(mContext, mPoint, result, result.getId(), mOnPointDownloaded, mPictureDao).execute(), mOnPointDownloaded);
						Timer delay = new Timer();
						delay.schedule(myTask, 300000);
					} catch (Exception e) {
						Log.e(TAG, "putImages ex: " + e.getMessage());
					}

					// The server's copy, with its new id, is what gets stored locally. Its picture
					// list and main picture are filled in later by PutImages.onPostExecute on that
					// same object.
					mPointDao.insertOrReplace(result);
					Log.e(TAG, "PutRouteObject insert: " + result.getId() + result.getName());
				}
				// Only route-mode tasks carry a segment id. The point's Long id is narrowed to int
				// for the segment.
				if (mSegmentId != null) {
					setUpNewSegments(result.getId().intValue(), mSegmentId);
				}

			} else {
				Log.e(TAG, "Error while adding route objects.");
				// In route mode there is no callback, so a failed point is only logged and its
				// segment slot stays empty.
				if (mOnPointDownloaded != null) {
					mOnPointDownloaded.onPointDownloaded(null);
				}
			}
		}

	}

	public class PutComment extends AsyncTask<String, String, String> {

		private final Long mId;
		private final String mText;
		private final int mFlag;
		private final Intent mIntent;
		private final Activity mActivity;
		private String mUri;
		private final Context mContext;

		public PutComment(Activity activity, Long id, String text, int flag, Intent intent) {
			mId = id;
			mText = text;
			mFlag = flag;
			// 0 sends a PUT to the route object endpoint, 1 and 2 a POST to the route or news
			// endpoint. Any other flag skips both branches in doInBackground and returns null.
			if (mFlag == 0) {
				mUri = API_PUT_COMMENT_POINT;
			} else if (mFlag == 1) {
				mUri = API_POST_COMMENT_ROUTE;
			} else {
				mUri = API_POST_COMMENT_NEWS;
			}
			mIntent = intent;
			mActivity = activity;
			mContext = activity;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				HttpClient httpClient = new DefaultHttpClient();

				String response;
				if (mFlag == 0) {
					HttpPut httpPut = new HttpPut(mUri + mId);
					httpPut.addHeader(new BasicHeader("Content-Type", "application/json"));
					httpPut.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));

					Gson gson = new Gson();
					JsonObject jsonObject = new JsonObject();
					// The comment travels as {"Content": text}. Gson handles quoting and escaping
					// of the text.
					jsonObject.addProperty("Content", mText);
					String json = gson.toJson(jsonObject);

					StringEntity entity = new StringEntity(json, "utf-8");
					httpPut.setEntity(entity);

					HttpResponse httpResponse = httpClient.execute(httpPut);
					HttpEntity resp = httpResponse.getEntity();
					response = null;
					response = EntityUtils.toString(resp);
					Log.v("PutComment", "response text: " + response);
					return response;
				} else if (mFlag == 1 || mFlag == 2) {
					HttpPost httpPost = new HttpPost(mUri + mId);
					httpPost.addHeader(new BasicHeader("Content-Type", "application/json"));
					httpPost.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));

					Gson gson = new Gson();
					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("Content", mText);
					String json = gson.toJson(jsonObject);
					StringEntity entity = new StringEntity(json, "utf-8");
					httpPost.setEntity(entity);

					HttpResponse httpResponse = httpClient.execute(httpPost);
					HttpEntity resp = httpResponse.getEntity();
					response = null;
					response = EntityUtils.toString(resp);
					Log.v("PutComment", "response text: " + response);
					return response;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exp PutComment=" + e);
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The activity is finished with RESULT_OK and the given intent whatever the result, so
			// a failed send looks the same to the caller as a successful one.
			mActivity.setResult(Activity.RESULT_OK, mIntent);
			mActivity.finish();
		}

	}

	public class PutRoute extends AsyncTask<String, Void, String> {

		private final Context mContext;
		private final List<Point> mPointsList;
		private final String mTitle;
		private final int mCategory;
		private final DaoSession mDaoSession;
		private final OnRouteDownloaded mOnRouteDownloaded;

		/**
		 * Built by putRoute but executed only by setUpNewSegments, so doInBackground reads
		 * mGlobalSegments once every slot holds a server id.
		 */
		public PutRoute(Context context, List<Point> pointsList, String title, int category, DaoSession daoSession, OnRouteDownloaded onRouteDownload) {
			mContext = context;
			mPointsList = pointsList;
			mTitle = title;
			mCategory = category;
			mDaoSession = daoSession;
			mOnRouteDownloaded = onRouteDownload;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			Log.v(TAG, "New route: " + mTitle + " pointSize: " + mPointsList.size());
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut httpPut = new HttpPut(API_PUT_ROUTE);
				httpPut.addHeader(new BasicHeader("Content-Type", "application/json"));
				httpPut.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
				RouteJson routeJson = new RouteJson();
				routeJson.setTitle(mTitle);
				routeJson.setDescription("");
				routeJson.setCategoryId(mCategory);
				// The segment order matches the order of the points list given to putRoute,
				// because each slot was filled at its own index.
				routeJson.setSegments(mGlobalSegments);
				// This second call replaces the empty description set just above, so " " is what
				// gets sent.
				routeJson.setDescription(" ");
				routeJson.setTagsId(null);
				routeJson.setLanguageId(1);
				routeJson.setCityId(1);

				Gson gson = new Gson();
				String json = gson.toJson(routeJson, RouteJson.class);

				Log.v("PutRoute", json + " json");
				StringEntity entity = new StringEntity(json, "utf-8");
				httpPut.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPut);
				HttpEntity responseEntity = httpResponse.getEntity();
				response = EntityUtils.toString(responseEntity);

				Log.v("PutRoute", response + "response");
			} catch (Exception exc) {
				Log.e(this.getClass().getName(), "PutRoute exp: " + exc.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Gson gson = new Gson();
			Route route = new Route();
			try {
				// A null result (no reply) makes Gson return a null route and keeps result null. A
				// parse error sets result to null. Either way the callback below receives null.
				route = gson.fromJson(result, Route.class);
			} catch (JsonParseException e) {
				Log.e(this.getClass().getName(), "PutRoute exp: " + e.getMessage() + "\nResult:" + result);
				result = null;
			}
			if (result != null) {
				RouteDao routeDao = mDaoSession.getRouteDao();
				// Uses insert, so the route is stored under the id the server returned before the
				// caller is told.
				routeDao.insert(route);
				mOnRouteDownloaded.onRouteDownloaded(route);
				Log.v(TAG, "Add route OK.");
			} else {
				mOnRouteDownloaded.onRouteDownloaded(null);
				Log.e(TAG, "Add route ERROR.");
			}

		}

	}

	public class PutImages extends AsyncTask<String, String, String> {

		private final Context mContext;
		private final Point mPoint, mApiPoint;
		private final long mIdRouteObject;
		private final OnPointDownloaded mOnPointDownloaded;
		private final PictureDao mPictureDao;

		public PutImages(Context context, Point createdPoint, Point apiPoint, long idRouteObject, OnPointDownloaded onPointDownloaded, PictureDao pictureDao) {
			mContext = context;
			mPoint = createdPoint;
			mApiPoint = apiPoint;
			mIdRouteObject = idRouteObject;
			mOnPointDownloaded = onPointDownloaded;
			mPictureDao = pictureDao;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut httpPut = new HttpPut(API_PUT_IMAGES + mIdRouteObject);
				httpPut.addHeader(new BasicHeader("Content-Type", "application/json"));
				httpPut.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));

				Gson gson = new Gson();
				// One slot per picture URI. If a picture fails to load or encode, its slot is left
				// as created or null, and that entry is still included in the array sent to the
				// server.
				PicturesJson[] pictures = new PicturesJson[mPoint.getPicturesUri().size()];
				int i = 0;
				for (Uri uri : mPoint.getPicturesUri()) {
					try {
						pictures[i] = new PicturesJson();
						// Names are built from the object id and the position, for example
						// "img_42_1.jpg" for the second picture of object 42.
						pictures[i].setFileName("img_" + mIdRouteObject + "_" + i + ".jpg");
						Bitmap bmp = BitmapFactory.decodeFile(uri.getUri());
						// Both sides are scaled to 70 percent before compression, for example 4000
						// by 3000 pixels becomes 2800 by 2100.
						Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.7), (int) (bmp.getHeight() * 0.7), false);

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						scaledBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						// The first quality guess is 100 divided by the size in megabytes of the
						// quality-100 output. For 2,500,000 bytes this is 40. Output under 1 MB
						// gives a value above 100, which scalePicture clamps to 100.
						Double quality = 100 / ((double) (bos.size()) / 1000000);
						scalePicture(scaledBmp, bos, quality);
						byte[] bitmapdata = bos.toByteArray();
						bos.close();
						Log.v(TAG, "PutImage: " + uri.getUri());
						// Base64.DEFAULT inserts line breaks into the encoded text, and those
						// breaks go into the JSON content string.
						byte[] encoded = Base64.encode(bitmapdata, Base64.DEFAULT);
						String encodedString = new String(encoded);
						pictures[i].setContent(encodedString);
						pictures[i].setImageType("0");
						pictures[i].setTitle(mPoint.getName());
						// Comparing the Boolean with null first avoids a NullPointerException when
						// unboxing. A null flag counts as not main.
						if (uri.getMainPicture() != null && uri.getMainPicture() == true) {
							pictures[i].setIsMain(true);
						} else {
							pictures[i].setIsMain(false);
						}
					} catch (Exception e) {
						Log.e(TAG, "putImage exp: " + e.getMessage());
					}
					i++;
				}

				String json = gson.toJson(pictures);

				StringEntity entity = new StringEntity(json, "utf-8");
				httpPut.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPut);
				HttpEntity resp = httpResponse.getEntity();
				String response = EntityUtils.toString(resp);
				Log.v(TAG, "PutImage response: " + response);

			} catch (Exception e) {
				Log.e(TAG, "Exp PutImages=" + e.getMessage());
				e.printStackTrace();
			}
			// Returns null in every case. onPostExecute does not look at whether the server
			// accepted the pictures.
			return null;

		}

		/**
		 * Recompresses the picture, lowering the JPEG quality until it fits in
		 * about 1 MB.
		 */
		private void scalePicture(Bitmap bmp, ByteArrayOutputStream bos, Double quality) {
			// Clears the previous attempt so that bos holds only the output of this pass.
			bos.reset();
			if (quality > 100) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			} else if (quality < 5) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 5, bos);
			} else {
				bmp.compress(Bitmap.CompressFormat.JPEG, quality.intValue(), bos);
			}
			// The quality just used, after the clamp.
			quality = Math.max(5, Math.min(100, Math.floor(quality)));
			// The next quality is the one just used divided by the size in megabytes, and at least
			// one lower. For example, 2,500,000 bytes at 100 gives 40, then 1,250,000 bytes at 40
			// gives 32. The recursion ends once the output is at most 1,000,000 bytes, or once
			// quality 5 has been used.
			if (bos.size() > 1000000 && quality > 5) {
				quality = Math.min(quality - 1, quality / ((double) (bos.size()) / 1000000));
				scalePicture(bmp, bos, quality);
				Log.v(TAG, "size: " + bos.size() + " quality: " + quality);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(TAG, "ProgressDialog dismiss exp: " + e.getMessage());
			}
			mApiPoint.setMainPicture(mPoint.getMainPicture());
			List<String> picturesList = new ArrayList<String>();
			for (Uri uri : mPoint.getPicturesUri()) {
				picturesList.add(uri.getUri());
				mPictureDao.insert(new Picture(null, "file://" + uri.getUri(), mApiPoint.getId()));
			}
			mApiPoint.setPictures(picturesList);

			if (mOnPointDownloaded != null) {
				mOnPointDownloaded.onPointDownloaded(mApiPoint);
			}
		}

	}

	// =========================================================================
	// GET TAGS
	// =========================================================================

	public class GetTags extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private TagDao mTagDao;

		/**
		 * Without a TagDao, onPostExecute stores nothing, so the download only shows up in the
		 * log.
		 */
		public GetTags(Context context) {
			mContext = context;
		}

		public GetTags(Context context, TagDao tagDao) {
			this(context);
			mTagDao = tagDao;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				response = getResponse(mContext, API_GET_TAGS);
			} catch (Exception exp) {
				Log.e(TAG, "Exp GetTags=" + exp);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mTagDao != null && result != null) {
				try {
					Gson gson = new Gson();
					Tags tags = gson.fromJson(result, Tags.class);
					// All tags are written in one transaction, replacing rows with the same keys.
					mTagDao.insertOrReplaceInTx(tags.getTags());
				} catch (JsonParseException e) {
					Log.e(TAG, "GetTags exp: " + e.getMessage());
				}
			}
		}

	}

	// ==============================================================
	// GETCATEGORIES
	// ==============================================================

	public class GetCategories extends AsyncTask<String, Void, String> {
		/**
		 * There is no onPostExecute, so the categories are only available to a caller that waits
		 * on the task with get().
		 */
		private final Context mContext;

		public GetCategories(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = getResponse(mContext, API_CATEGORIES);
			return response;
		}

	}

	public class GetAll extends AsyncTask<String, Void, String> {

		private final int mId;
		private final Context mContext;
		private final OnObjectsDownload mOnObjectsDownload;
		private final PullToRefreshViewPager mPullToRefreshViewPager;
		/**
		 * The caller's own list. Received objects are appended to it, and in all-categories mode
		 * its size is the skip offset of the next page.
		 */
		private final List<AllObjects> mCurrentCategoryPointList;
		private final ViewPager mPointsViewPager;
		/**
		 * Appended verbatim to the category request and ignored for ALL_ID. It must start with "&"
		 * if it is not empty.
		 */
		private final String mWithout;
		private final DaoSession mDaoSession;

		public GetAll(Context context, int id, PullToRefreshViewPager pullToRefreshViewPager, List<AllObjects> currentCategoryPointList, ViewPager pointsViewPager,
				OnObjectsDownload onObjectsDownload, String without, DaoSession daoSession) {
			mContext = context;
			mId = id;
			mPullToRefreshViewPager = pullToRefreshViewPager;
			mCurrentCategoryPointList = currentCategoryPointList;
			mPointsViewPager = pointsViewPager;
			mOnObjectsDownload = onObjectsDownload;
			mWithout = without;
			mDaoSession = daoSession;

		}

		@Override
		protected void onPreExecute() {
			// Unlike most tasks here, this always opens a new dialog and overwrites the shared
			// reference, even if another dialog is showing.
			mProgressDialog = Utils.progressDialog(mContext);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String uri = "";
				if (mId != CategoryUtil.ALL_ID) {
					uri = API_GET_ALL_ROUTE_OBJECTS + "cityId=1" + "&categoryId=" + mId + "&take=10" + mWithout;
				} else {
					// Pages of ten, skipping what is already listed. With 10 objects shown the
					// request ends in "&take=10&skip=10".
					uri = API_GET_ALL_ROUTE_OBJECTS + "cityId=1" + "&take=10" + "&skip=" + mCurrentCategoryPointList.size();
				}
				return getResponse(mContext, uri);
			} catch (Exception e) {
				Log.e(TAG, "Exp subscriptions=" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Gson gson = new Gson();
			AllObjectsApi objects = null;
			List<AllObjects> temp = new ArrayList<AllObjects>();
			if (result != null) {
				objects = gson.fromJson(result, AllObjectsApi.class);
				if (objects.getRouteObjects() != null && objects.getRouteObjects().size() > 0) {
					PointDao pointDao = mDaoSession.getPointDao();
					RouteDao routeDao = mDaoSession.getRouteDao();
					for (AllObjects obj : objects.getRouteObjects()) {
						// Type 1 is handled as a route object and type 0 as a route. Summaries of
						// any other type are left out of temp and so disappear from the list shown
						// to the user.
						if (obj.getObjectType() == 1) {
							Point point = new Point(obj.getObjectId(), obj.getObjectId(), obj.getImageUri(), obj.getCategoryId(), obj.getTitle(), obj.getLocation(), obj.getAuthorId(),
									obj.getShortDescription());
							if (pointDao.queryBuilder().where(PointDao.Properties.Id.eq(obj.getObjectId())).count() == 0) {
								pointDao.insertOrReplace(point);
								Log.v(TAG, "getAll insert: " + point.getId() + point.getName());
								temp.add(obj);
							} else {
								// As in GetObjectSync, the stored favourite flag is copied onto
								// the fresh copy before the update, so refreshing the list keeps
								// it.
								Point p = pointDao.queryBuilder().where(PointDao.Properties.Id.eq(obj.getObjectId())).unique();
								point.setFavourite(p.getFavourite());
								pointDao.update(point);
								temp.add(obj);
								Log.v(TAG, "getAll update: " + point.getId() + point.getName());
							}
						} else if (obj.getObjectType() == 0) {
							if (routeDao.queryBuilder().where(RouteDao.Properties.Id.eq(obj.getObjectId())).count() == 0) {
								Route route = new Route(obj.getObjectId(), obj.getTitle(), obj.getShortDescription(), null, obj.getCategoryId(), null, obj.getImageUri(), null, null, obj.getLocation());
								routeDao.insertOrReplace(route);
							} else {
								Route r = routeDao.queryBuilder().where(RouteDao.Properties.Id.eq(obj.getObjectId())).unique();
								// An existing route keeps its local encompassed and favourite
								// values. The remaining fields are overwritten from the summary.
								Route route = new Route(obj.getObjectId(), obj.getTitle(), obj.getShortDescription(), null, obj.getCategoryId(), null, obj.getImageUri(), r.isEncompassed(),
										r.getFavourite(), obj.getLocation());
								routeDao.update(route);
							}
							temp.add(obj);
						}
					}
					// Replaces the reply's list with the filtered one, so only stored objects
					// reach the pager below.
					objects.setObjects(temp);
				}

			}
			// Success requires a list and a server overall count above zero. The filtered objects
			// are appended to the caller's list and the pager, whose adapter must be a
			// RouteObjectsPagerAdapter, is refreshed.
			if (objects != null && objects.getRouteObjects() != null && objects.getOverallCount() > 0) {
				RouteObjectsPagerAdapter adapter = ((RouteObjectsPagerAdapter) mPointsViewPager.getAdapter());
				mCurrentCategoryPointList.addAll(objects.getRouteObjects());
				adapter.notifyDataSetChanged();
				mOnObjectsDownload.onObjectsDownload(true);
			} else {
				mOnObjectsDownload.onObjectsDownload(false);
			}
			// The pull-to-refresh view is stopped on success and on failure alike.
			if (mPullToRefreshViewPager != null) {
				mPullToRefreshViewPager.invalidate();
				mPullToRefreshViewPager.onRefreshComplete();
			}
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

		}

	}

	public AsyncTask<String, Void, String> getAll(Context context, int id, PullToRefreshViewPager pullToRefreshViewPager, List<AllObjects> currentCategoryPointList, ViewPager pointsViewPager,
			OnObjectsDownload onObjectsDownload, String without, DaoSession daoSession) {
		GetAll getAll = new GetAll(context, id, pullToRefreshViewPager, currentCategoryPointList, pointsViewPager, onObjectsDownload, without, daoSession);
		return getAll.execute();
	}

	// ============================================================================
	// GET SUBSCRIBED CITIES
	// ============================================================================

	public class GetSubscribeCities extends AsyncTask<String, Void, String> {
		private final Context mContext;
		private final CityDao mCityDao;

		public GetSubscribeCities(Context context, CityDao cityDao) {
			mContext = context;
			mCityDao = cityDao;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				response = getResponse(mContext, API_CITIES);
			} catch (Exception exp) {
				Log.e(TAG, "Exp GetSubscripeCities=" + exp);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<City>>() {
				}.getType();
				// The reply is a JSON array of City. A null result gives a null list, which the
				// insert call rejects into the catch.
				List<City> cityList = gson.fromJson(result, type);
				mCityDao.insertOrReplaceInTx(cityList);
			} catch (Exception exp) {
				Log.e(TAG, "GetSubscribeCities exp: " + exp.getMessage());
			}
		}
	}

	public void getCities(Context context, CityDao cityDao) {
		GetSubscribeCities task = new GetSubscribeCities(context, cityDao);
		task.execute();
	}

	// =================================================================================
	// SUBSCRIPTION DEFINITION
	// =================================================================================

	public class SubscriptionDefinition extends AsyncTask<String, String, String> {

		private final Context mContext;
		private final Long mId;

		public SubscriptionDefinition(Context context, Long id) {
			mContext = context;
			mId = id;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				HttpClient client = new DefaultHttpClient();
				// Sends the same authorized GET as getResponse but keeps the empty string instead
				// of turning it into null. The reply is only logged.
				HttpGet getRequest = new HttpGet();
				getRequest.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
				getRequest.setURI(URI.create(ApiConnect.API_GET_DEFINITION_OF_SUBSCRIPTION + "id=" + mId));
				HttpResponse resp = client.execute(getRequest);
				HttpEntity entity = resp.getEntity();
				response = EntityUtils.toString(entity);
				Log.v(TAG, "SubscriptionDefinition result: " + response);
			} catch (Exception exp) {
				Log.e(TAG, "Exp SubscriptionDefinition=" + exp.getMessage());
			}
			return response;

		}

	}

	/**
	 * Performs an authorized GET request.
	 * 
	 * @return the response body, or null on error or empty response
	 */
	public static String getResponse(Context context, String uri) {
		String response = null;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet();
			// The token is read fresh from preferences on every call, so a token saved after login
			// applies to the very next request.
			getRequest.addHeader(new BasicHeader("AUTH_TOKEN", context.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
			// URI.create throws IllegalArgumentException for characters such as unencoded spaces.
			// The catch below turns that into a null result.
			getRequest.setURI(URI.create(uri));
			HttpResponse resp = client.execute(getRequest);
			HttpEntity entity = resp.getEntity();
			response = EntityUtils.toString(entity);
			Log.v(TAG, "response " + response);
			return response;
		} catch (Exception exp) {
			Log.e(TAG, "getResponse exp=" + exp.getMessage());
			return null;
		} finally {
			// A return inside finally replaces whatever the try or catch returned. An empty body
			// therefore becomes null, and any throwable still in flight is dropped along with it.
			if (response == null || response.isEmpty()) {
				return null;
			}
		}
	}

	// ================================================================
	// Search all objects
	// ================================================================

	public class SearchAllObjects extends AsyncTask<String, Void, String> {

		private final Context mContext;
		private final String mSearched;
		private final OnAllObjectsDownloaded mOnAllObjectsDownloaded;
		/**
		 * Each task starts with its own empty list, so results of earlier searches are never mixed
		 * in.
		 */
		private final List<AllObjects> mAllObjectList = new ArrayList<AllObjects>();

		public SearchAllObjects(Context context, String searched) {
			mContext = context;
			mSearched = searched;
			// The context must implement OnAllObjectsDownloaded, or the constructor throws
			// ClassCastException.
			mOnAllObjectsDownloaded = (OnAllObjectsDownloaded) mContext;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				// The search string is appended verbatim after "GetAll?", so the caller supplies
				// the whole query, for example "cityId=1&name=park".
				response = getResponse(mContext, API_GET_ALL_ROUTE_OBJECTS + mSearched);
			} catch (Exception exp) {
				Log.e(TAG, "Exp subscriptions=" + exp);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Gson gson = new Gson();
			AllObjectsApi points = new AllObjectsApi();
			try {
				points = gson.fromJson(result, AllObjectsApi.class);
			} catch (JsonParseException e) {
				Log.e(TAG, "SearchAllObjects exp: " + e.getMessage());
			}
			// Three outcomes: matches give the filled list, a null parse result gives null, and a
			// reply with zero matches gives an empty list.
			if (points != null && points.getRouteObjects() != null && points.getOverallCount() > 0) {
				mAllObjectList.addAll(points.getRouteObjects());
				mOnAllObjectsDownloaded.onAllObjectsDownloaded(mAllObjectList);
			} else if (points == null) {
				mOnAllObjectsDownloaded.onAllObjectsDownloaded(null);
			} else {
				mOnAllObjectsDownloaded.onAllObjectsDownloaded(mAllObjectList);
			}

		}

	}

	public void searchAllObject(Context context, String searched) {
		SearchAllObjects task = new SearchAllObjects(context, searched);
		task.execute();
	}

	// ============================================================
	// PutEncompassment
	// ============================================================

	public class PutEncompassment extends AsyncTask<String, Void, String> {
		private final Long mId;
		private final Context mContext;
		private String mOkResponse;
		/**
		 * Server reply text expected after a successful delete. onPreExecute picks it whenever the
		 * action is not 1.
		 */
		public String OK_DEL_RESPONSE = "Encompassment deleted.";
		private final OnObjectsDownload mOnObjectsDownload;
		private final int mObjectType;
		private final int mAction;

		public PutEncompassment(Context context, Long id, int objectType, int action, OnObjectsDownload onObjectsDownload) {
			// object type: 0-route object 1-route 2-news;
			// 0 - delete action; 1 - post action
			mId = id;
			mContext = context;
			mObjectType = objectType;
			mAction = action;
			mOnObjectsDownload = onObjectsDownload;
		}

		@Override
		protected String doInBackground(String... params) {
			String uri1 = API_ADDRESS;
			String uri2 = "";
			String responseText = null;
			String action = "";
			// The action word is spliced into the path. Deleting route 7 calls
			// "Route/DeleteEncompassment?routeId=7", and adding it calls
			// "Route/Encompassment?routeId=7".
			if (mAction == 0) {
				action = "Delete";
			}

			if (mObjectType == 0) {
				uri2 = "RouteObject/" + action + "Encompassment?routeObjectId=" + mId;
			} else if (mObjectType == 1) {
				uri2 = "Route/" + action + "Encompassment?routeId=" + mId;
			} else if (mObjectType == 2) {
				// For news the id parameter depends on the action: a delete sends newsId, an add
				// sends encompassmentId.
				if (mAction == 0) {
					uri2 = "News/" + action + "Encompassment?newsId=" + mId;
				} else {
					uri2 = "News/" + action + "Encompassment?encompassmentId=" + mId;
				}
			} else {
				// An unknown object type sends no request. The null result is reported as false.
				return null;
			}
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				// Action 1 is sent as POST, any other action as DELETE.
				if (mAction == 1) {
					HttpPost postRequest = new HttpPost(uri1 + uri2);
					postRequest.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
					response = client.execute(postRequest);
				} else {
					HttpDelete deleteRequest = new HttpDelete(uri1 + uri2);
					deleteRequest.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
					response = client.execute(deleteRequest);
				}
				Log.v(TAG, "encompassment post: " + uri1 + uri2);
				HttpEntity entity = response.getEntity();
				responseText = EntityUtils.toString(entity);
				Log.v(TAG, "PutEncompassment response: " + responseText);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "PutEncompassment exp: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "PutEncompassment exp: " + e.getMessage());
			}
			return responseText;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Success is judged only by an exact match with this server text, such as
			// "Encompassment for specified route added." for a route. Any other reply, including
			// the same text with extra whitespace, is reported as false.
			if (mAction == 1) {
				if (mObjectType == 0) {
					mOkResponse = "Encompassment for specified route object added.";
				} else if (mObjectType == 1) {
					mOkResponse = "Encompassment for specified route added.";
				} else if (mObjectType == 2) {
					mOkResponse = "Encompassment for specified news added.";

				}
			} else {
				mOkResponse = OK_DEL_RESPONSE;
			}
			// Always opens a new dialog and overwrites the shared reference. onPostExecute then
			// dismisses this one without checking whether it is showing.
			mProgressDialog = Utils.progressDialog(mContext);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.equals(mOkResponse)) {
				mOnObjectsDownload.onObjectsDownload(true);
			} else {
				mOnObjectsDownload.onObjectsDownload(false);
			}
			mProgressDialog.dismiss();

			super.onPostExecute(result);
		}

	}

	public void putEncompassment(Context context, Long id, int objectType, OnObjectsDownload onEncompassedSend) {
		PutEncompassment task = new PutEncompassment(context, id, objectType, 1, onEncompassedSend);
		task.execute();
	}

	public void deleteEncompassment(Context context, Long id, int objectType, OnObjectsDownload onEncompassedSend) {
		PutEncompassment task = new PutEncompassment(context, id, objectType, 0, onEncompassedSend);
		task.execute();
	}

	public class GetLanguages extends AsyncTask<String, Void, String> {

		private final Context mContext;
		private final OnResultDownloaded mOnResultDownloaded;

		public GetLanguages(Context context, OnResultDownloaded onResultDownloaded) {
			mContext = context;
			mOnResultDownloaded = onResultDownloaded;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return getResponse(mContext, API_GET_LANGUAGES);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Passes the raw JSON text on without parsing it. A failed download reaches the
			// callback as null.
			mOnResultDownloaded.onResultDownloaded(result);
			Log.v(TAG, "Languages: " + result);
		}

	}

	public void getLanguages(Context context, OnResultDownloaded callback) {
		GetLanguages task = new GetLanguages(context, callback);
		task.execute();
	}

	public void updateUserLanguage(Context context, User user) {
		UpdateUserLanguage task = new UpdateUserLanguage(context, user);
		task.execute();
	}

	public class UpdateUserLanguage extends AsyncTask<String, String, String> {
		private final Context mContext;
		private final User mUser;
		OnObjectsDownload mOnObjectsDownload;

		public UpdateUserLanguage(Context context, User user) {
			mContext = context;
			mUser = user;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut httpPut = new HttpPut(API_UPDATE_LANGUAGE + mUser.getId());
				httpPut.addHeader(new BasicHeader("Content-Type", "application/json"));
				httpPut.addHeader(new BasicHeader("AUTH_TOKEN", mContext.getSharedPreferences(AUTH_TOKEN, Context.MODE_PRIVATE).getString(AUTH_TOKEN, null)));
				// Only username, Facebook id, language id and email are copied into a fresh User.
				// Every other field is sent at its default value.
				User userToJson = new User();
				userToJson.setUsername(mUser.getUsername());
				userToJson.setFacebookId(mUser.getFacebookId());
				userToJson.setLanguageId(mUser.getLanguageId());
				userToJson.setEmail(mUser.getEmail());

				Gson gson = new Gson();
				String json = gson.toJson(userToJson);

				Log.v(TAG, "UpdateUserLanguage" + json + "JSON");
				StringEntity entity = new StringEntity(json, "utf-8");
				httpPut.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(httpPut);
				HttpEntity resp = httpResponse.getEntity();
				response = EntityUtils.toString(resp);
				Log.v(TAG, "UpdateUserLanguage response: " + response);
			} catch (Exception exp) {
				Log.e(TAG, "Exp UpdateUserLanguage=" + exp.getMessage());
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = Utils.progressDialog(mContext);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				// Language id 1 selects the first message. Any other id, including null, selects
				// the second.
				if (mUser.getLanguageId() != null && mUser.getLanguageId() == 1) {
					Toast.makeText(mContext, "Język zmieniony pomyślnie.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "Language changed successful.", Toast.LENGTH_LONG).show();
				}
			} else {
				// A failed change shows no message to the user and is only logged.
				Log.e("test", "test");
			}
			super.onPostExecute(result);
		}

	}
}
