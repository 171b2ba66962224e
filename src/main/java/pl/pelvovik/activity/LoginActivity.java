/*
 * Runs the login screen: both fields must be filled, a background task posts them as JSON, and the
 * parsed reply is handled on the UI thread. The inner task shares the activity's dialog field:
 * onPreExecute shows it, the failure branches dismiss it, and on success it stays up until
 * onObjectsDownload(true) closes it and opens the menu. A successful reply stores the token and
 * starts Utils.update with two arguments: the session opened in onCreate, and this activity as the
 * listener.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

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
import pl.pelvovik.models.ResultClass;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

/**
 * Login screen. The e-mail or user name and the password are posted as JSON; a returned token is
 * stored as after registration, and the user's data is downloaded before the menu opens.
 */
public class LoginActivity extends Activity implements OnClickListener,
		OnObjectsDownload {

	private EditText mNameEditText;

	private EditText mPasswordEditText;

	private ProgressDialog mProgressDialog;

	private DaoSession mDaoSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker t = ((CityAnalitycsApp) this.getApplication()).getTracker();
		t.setScreenName("Login_Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		setContentView(R.layout.login_activity);

		// greenDAO's DevOpenHelper drops and recreates every table when the schema version rises,
		// so stored rows are lost on such an upgrade.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
				"ogarnij-miasto-db", null);
		SQLiteDatabase db = helper.getWritableDatabase();
		mDaoSession = new DaoMaster(db).newSession();

		mNameEditText = (EditText) findViewById(R.id.name_login);
		mPasswordEditText = (EditText) findViewById(R.id.password_login);
		findViewById(R.id.ok_login).setOnClickListener(this);
		findViewById(R.id.back_login).setOnClickListener(this);

		TextView titleTextView = (TextView) findViewById(R.id.title_login);
		titleTextView.setPaintFlags(titleTextView.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		mPasswordEditText
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The keyboard's Done key submits like the OK button; returning true
						// consumes it, and other actions return false so the system handles them.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							login();
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * Runs on every return to the screen, not only at creation, so the network check repeats after
	 * the user comes back.
	 */
	protected void onResume() {
		super.onResume();
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_login:
			login();
			break;
		case R.id.back_login:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	public void login() {
		String name = mNameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		// isEmpty does not trim, so a single space counts as filled. JsonObject escapes the
		// values, so a password c"d is sent as "Password":"c\"d" and the body stays valid JSON.
		if (name.isEmpty() || password.isEmpty()) {
			Utils.dialog(this, getResources().getString(R.string.complete_all_data));
			return;
		}
		JsonObject json = new JsonObject();
		json.addProperty("Username", name);
		json.addProperty("Password", password);
		new AsyncLogin(this, json.toString()).execute();
	}

	@Override
	public void onObjectsDownload(Boolean download) {
		if (download) {
			// A false result leaves the screen and any dialog as they are. NO_HISTORY keeps the
			// menu out of the back stack once it is left, and CLEAR_TOP removes activities above
			// an existing menu.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			finish();
			Intent intent = new Intent(this, MenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	public class AsyncLogin extends AsyncTask<String, Void, ResultClass> {

		private final String mJson;

		private final Context mContext;

		public AsyncLogin(Context context, String json) {
			mJson = json;
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = Utils.progressDialog(mContext);
		}

		@Override
		protected ResultClass doInBackground(String... params) {
			// Any failure, from connecting to parsing, is logged and turned into null, which
			// onPostExecute reports as the general login error. The body is sent as UTF-8.
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(ApiConnect.API_LOGIN);
				httpPost.addHeader(new BasicHeader("Content-Type",
						"application/json"));
				httpPost.setEntity(new StringEntity(mJson, "utf-8"));
				HttpResponse response = httpClient.execute(httpPost);
				return new Gson().fromJson(
						EntityUtils.toString(response.getEntity()),
						ResultClass.class);
			} catch (Exception e) {
				Log.e("LoginActivity", "Exp login=" + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ResultClass result) {
			// A null reply or a null token means the request failed; an empty token means the
			// credentials were rejected. Example: a reply whose token is "" shows the wrong login
			// or password message.
			if (result == null || result.getAuthenticationToken() == null) {
				mProgressDialog.dismiss();
				Utils.dialog(mContext, getResources().getString(R.string.error_login));
			} else if (result.getAuthenticationToken().isEmpty()) {
				mProgressDialog.dismiss();
				Utils.dialog(mContext,
						getResources().getString(R.string.wrong_login_password));
			} else {
				// commit() writes synchronously, so the token is stored before Utils.update
				// starts. The dialog is left showing here for onObjectsDownload(true) to dismiss.
				getSharedPreferences(ApiConnect.AUTH_TOKEN, MODE_PRIVATE).edit()
						.putString(ApiConnect.AUTH_TOKEN,
								result.getAuthenticationToken()).commit();
				Utils.update(LoginActivity.this, mDaoSession);
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
						.putBoolean("run", false)
						.putString("date", Utils.getStringDateNow()).commit();
			}
		}
	}

}
