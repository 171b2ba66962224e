/*
 * Entry screen that either offers sign-in or skips straight to the menu. Each resume resets the
 * category and position preferences. While the "run" flag is set it shows the login, register and
 * Facebook buttons and opens a database session; otherwise it starts MenuActivity. The Facebook
 * path opens or reuses a Facebook session, asks for the user's profile, turns it into JSON and
 * posts it from LoginFacebookAsync. On a returned token that task stores the token, runs
 * Utils.update with the database session, clears "run" and saves the current date.
 * onObjectsDownload then closes this screen and opens the tutorial.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.LoginFacebook;
import pl.pelvovik.models.ResultClass;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class MainActivity extends Activity implements View.OnClickListener,
		OnObjectsDownload {

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private DaoSession mDaoSession;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Crashlytics is started and the language is set before any view is created.
        Crashlytics.start(this);
        Utils.setUpLanguage(getBaseContext());
        Tracker t = ((CityAnalitycsApp)this.getApplication()).getTracker();
        // Only the screen name is set here; no screen-view hit is sent from this method.
        t.setScreenName("Main_Activity");
        // Sends an explicit broadcast addressed to the NetworkService class.
        Intent intent = new Intent(this, NetworkService.class);
        sendBroadcast(intent);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// "run" defaults to true, so this screen shows until a sign-in sets it to false; every
		// later resume jumps to MenuActivity.
		boolean firstrun = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
				.getBoolean("run", true);
		
		// These resets happen on every resume, before the branch, so they also apply when the
		// screen jumps straight to MenuActivity.
		getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("category", CategoryUtil.ALL_ID).commit();
		getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("position", 0).commit();
        if (firstrun) {

			setContentView(R.layout.main_activity);


            // mDaoSession is created only in this branch. LoginFacebookAsync, started from the
            // buttons shown here, later hands it to Utils.update.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
                    "ogarnij-miasto-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            mDaoSession = daoMaster.newSession();

			Button loginButton = (Button) findViewById(R.id.login);
			loginButton.setOnClickListener(this);
			Button registerButton = (Button) findViewById(R.id.register);
			registerButton.setOnClickListener(this);
			Button facebookRegister = (Button) findViewById(R.id.facebook_register);
			facebookRegister.setOnClickListener(this);

            NetworkService.setActivity(this);
            NetworkService.checkNetwork(this);

		} else {
            //przeskoczenie tutoriala
			Intent intent = new Intent(MainActivity.this, MenuActivity.class);
            startActivity(intent);
			finish();
		}
	}

	/**
	 * Buttony na ekranie glownym
	 */
	public void onClick(View v) {
		// Login and register open their own screens and leave this one on the stack; the Facebook
		// button signs in from here.
		switch (v.getId()) {
		case R.id.login:
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.register:
			Intent intent1 = new Intent(MainActivity.this,
					RegisterActivity.class);
			startActivity(intent1);
			break;
		case R.id.facebook_register:
			getFacebookData();
			break;
		default:
			break;
		}
	}

	/**
	 * Logownie się facebook
	 */

	public void getFacebookData() {
        /**
         * current sesja
         */
		Session currentSession = Session.getActiveSession();
		// Reuses the active Facebook session unless there is none or it is closed, in which case a
		// new one is built and made active.
		if (currentSession == null || currentSession.getState().isClosed()) {
			Session session = new Session.Builder(MainActivity.this).build();
            /**
             * ustawienie sesji
             */
			Session.setActiveSession(session);
			currentSession = session;
		}
		// An unopened session starts the login flow, whose result returns through
		// onActivityResult. An opened session goes straight to the profile request below.
		if (!currentSession.isOpened()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(
					MainActivity.this);
            /**
             * wymuszenie
             */
			openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			// With no callback here, login completion is handled only in onActivityResult.
			openRequest.setCallback(null);
			List<String> permissions = new ArrayList<String>();
            /**
             * pozwolenia dla aplikacji
             */
			permissions.add("publish_stream");
			permissions.add("user_likes");
			permissions.add("email");
			permissions.add("user_birthday");
			openRequest.setPermissions(permissions);
			// A new Session replaces the active one, and openForPublish runs on it with the four
			// permissions.
			Session session = new Session(MainActivity.this);
			Session.setActiveSession(session);
            /**
             * Otwieranie zapytania
             */
			session.openForPublish(openRequest);
		} else {
			final Session session = currentSession;
			Request.executeMeRequestAsync(session,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user means the profile request failed, and nothing further
							// happens.
							if (user != null) {
                                /**
                                 * Tworzenie zapytania
                                 */
								new LoginFacebookAsync(MainActivity.this,
										facebookJSON(user,
												session.getAccessToken(),
												(String) user.getProperty("email"))).execute();
							}
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result is forwarded to the active session first so it can complete the login before
		// its state is read below.
		super.onActivityResult(requestCode, resultCode, data);
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(MainActivity.this,
			requestCode, resultCode, data);
		}


		Session currentSession = Session.getActiveSession();
		if (currentSession == null || currentSession.getState().isClosed()) {
			Session session = new Session.Builder(MainActivity.this).build();
			Session.setActiveSession(session);
			currentSession = session;
		}

		// The token is read before openActiveSession, and the nested callback posts this value
		// rather than reading it again from the session.
		final String accessToken = currentSession.getAccessToken();
		// The profile request runs only if the session is already open after the forwarded result.
		if (currentSession.isOpened()) {
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state,
						Exception exception) {
					if (session.isOpened()) {
						Request.executeMeRequestAsync(session,
								new Request.GraphUserCallback() {
									@Override
									public void onCompleted(GraphUser user,
											Response response) {
										if (user != null) {
											new LoginFacebookAsync(
													MainActivity.this,
													facebookJSON(
															user,
															accessToken,
															(String) user.getProperty("email"))).execute();
										}
									}
								});
					}
				}
			});
		}
	}

	/**
	 * Builds the LoginFacebook request from the token, email and the user's first and last name,
	 * plus the fixed values "a2b2" and 1. Returns null if building or serializing throws.
	 */
	private String facebookJSON(GraphUser user, String token, String email) {
		String json = null;

		try {
			Gson gson = new Gson();
			LoginFacebook loginFacebook = new LoginFacebook(token, email,
					user.getFirstName(), user.getLastName(), "a2b2", 1);
			json = gson.toJson(loginFacebook);
		} catch (Exception e) {
			Log.e("Main_Activity", "Creating json exp: " + e.getMessage());
		}

		return json;
	}

	@Override
	public void onObjectsDownload(Boolean download) {
		// A false value does nothing. On true, the progress dialog is dismissed only if one exists
		// and is showing.
		if (download) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			finish();

			Intent intent = new Intent(MainActivity.this,
					TutorialActivity.class);
			// NO_HISTORY keeps the tutorial off the back stack once the user leaves it, and
			// CLEAR_TOP removes activities above an existing tutorial instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * AsyncTask Logowanie się przez Facebookiem
	 */

	public class LoginFacebookAsync extends AsyncTask<String, Void, Boolean> {

		/**
		 * The JSON body is set in the constructor; the params passed to execute are not read.
		 */
		private final String mJson;
		private final Context mContext;

		public LoginFacebookAsync(Context context, String json) {
			this.mJson = json;
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean state = false;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost(
						ApiConnect.API_FACEBOOK_LOGIN);

				BasicHeader header = new BasicHeader("Content-Type",
						"application/json");
				request.addHeader(header);

				HttpEntity httpEntity = new StringEntity(mJson, "utf-8");
				request.setEntity(httpEntity);

				// Blocking POST that runs on the background thread.
				HttpResponse httpResponse = client.execute(request);
				HttpEntity entityResponce = httpResponse.getEntity();

				String result = EntityUtils.toString(entityResponce);
				Gson gson = new Gson();
				ResultClass resultClass = gson.fromJson(result, ResultClass.class);
				// An empty token means login failed; both branches show the same error_login
				// dialog and return false.
				if (resultClass.getAuthenticationToken().isEmpty()) {
					if (!resultClass.getMessage().isEmpty()) {
						Utils.dialog(
								MainActivity.this,
								getResources().getString(
										R.string.error_login));
						state = false;
					} else {
						Utils.dialog(
								MainActivity.this,
								getResources().getString(
										R.string.error_login));
						state = false;
					}
				} else {
                    /**
                     * Edytor przez preferences
                     */
					mPrefs = mContext.getSharedPreferences("TOKEN",
							Context.MODE_PRIVATE);
					mEditor = mPrefs.edit();
					mEditor.putString("TOKEN",
							resultClass.getAuthenticationToken());
					mEditor.commit();
					state = true;
				}

			} catch (Exception e) {
				// Any exception, whether from the network, parsing or a missing field, makes the
				// result false.
				Log.e("MainActivity", "Exp login=" + e);
				state = false;
			}

			return state;
		}

		@Override
		protected void onPostExecute(Boolean status) {

			if (status) {

                // This runs on the main thread. It refreshes data with the session opened in
                // onResume before the flags are changed.
                Utils.update(MainActivity.this, mDaoSession);

				// Clearing "run" makes every later onResume go straight to MenuActivity.
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
						.putBoolean("run", false).commit();
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
						.putString("date", Utils.getStringDateNow()).commit();

				// Dismisses any progress dialog, finishes this screen and opens TutorialActivity.
				onObjectsDownload(true);
			} else {
				// Shown for every false result, including after the error_login dialog from
				// doInBackground.
				Utils.dialog(mContext,
						getResources().getString(R.string.wrong_login_password));
			}
		}

	}

}
