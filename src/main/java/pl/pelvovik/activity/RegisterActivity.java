/*
 * Registers a new account: the form's four fields are checked on the device, turned into a JSON
 * user record with Gson, and posted to the register endpoint by the inner AsyncRegister task. The
 * task's onPostExecute reads the reply in one of three ways: a known duplicate-account message, a
 * JSON result without a token, or a token that is saved before local data is refreshed through
 * Utils.update. The activity and the task share mProgressDialog and mDaoSession. The task opens
 * the dialog, and either an error branch or onObjectsDownload(true) closes it before MenuActivity
 * is opened.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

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
import pl.pelvovik.database.DaoMaster.DevOpenHelper;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.RegisterClass;
import pl.pelvovik.models.ResultClass;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class RegisterActivity extends Activity implements OnClickListener,
		OnObjectsDownload {

	private EditText mNameEditText;

	private EditText mEmailEditText;

	private EditText mPasswordEditText;

	private EditText mPasswordRepeatEditText;

	private ImageButton mRegisterButton;

	private SharedPreferences mPrefs;

	private Editor mEditor;

	private ProgressDialog mProgressDialog;

	private DaoSession mDaoSession;

	/**
	 * Compared case-insensitively with the raw response body in onPostExecute. A match means the
	 * server rejected the account, and no JSON parsing is tried.
	 */
	private final String error = "Username / password already taken.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker t = ((CityAnalitycsApp) this.getApplication()).getTracker();
		t.setScreenName("Register_Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		setContentView(R.layout.register_activity);

		// The session built on this writable database is kept in mDaoSession and handed to
		// Utils.update once registration returns a token.
		DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
				"ogarnij-miasto-db", null);
		SQLiteDatabase db = helper.getWritableDatabase();

		DaoMaster daoMaster = new DaoMaster(db);
		mDaoSession = daoMaster.newSession();
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
		scrollView.setBackgroundResource(R.drawable.background_profile);

		mNameEditText = (EditText) findViewById(R.id.name_register);
		mEmailEditText = (EditText) findViewById(R.id.email_register);
		mPasswordEditText = (EditText) findViewById(R.id.password_register);
		mPasswordRepeatEditText = (EditText) findViewById(R.id.password_repeat_register);
		mRegisterButton = (ImageButton) findViewById(R.id.ok_register);
		ImageButton backImageButton = (ImageButton) findViewById(R.id.back_register);
		backImageButton.setOnClickListener(this);

		TextView titleTextView = (TextView) findViewById(R.id.title_register);
		titleTextView.setPaintFlags(titleTextView.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		// Both branches do the same thing, so any screen up to 480 px wide loses the title padding
		// and gets DISPLAY_CLIP_HORIZONTAL gravity. For example, a width of 360 takes the second
		// branch, while 720 keeps the layout's values.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		if (width <= 320) {

			titleTextView.setPadding(0, 0, 0, 0);
			titleTextView.setGravity(Gravity.DISPLAY_CLIP_HORIZONTAL);
		} else if (width <= 480) {

			titleTextView.setPadding(0, 0, 0, 0);
			titleTextView.setGravity(Gravity.DISPLAY_CLIP_HORIZONTAL);
		}

		mRegisterButton.setOnClickListener(this);

		// The keyboard's Send action on the last field submits the form like the OK button. Other
		// actions return false, so the system still handles them.
		mPasswordRepeatEditText
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND) {

							register();
							handled = true;
						}
						return handled;
					}
				});
	}

	/**
	 * Runs each time the screen returns to the front: the activity re-registers with
	 * NetworkService and connectivity is checked again.
	 */
	protected void onResume() {
		super.onResume();
		NetworkService.setActivity(this);
		NetworkService.checkNetwork(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_register:
			register();
			break;
		case R.id.back_register:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	/**
	 * The checks run in a fixed order and stop at the first failure, which shows a single dialog:
	 * all four fields non-empty, an email matching Patterns.EMAIL_ADDRESS, equal passwords, then a
	 * password of at least 7 characters. For example, "abc1234" (7) passes and "abc123" (6) gets
	 * the length error. Nothing is trimmed, so a field holding only spaces counts as filled.
	 */
	public void register() {
		String email = mEmailEditText.getText().toString();
		String name = mNameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		String rePassword = mPasswordRepeatEditText.getText().toString();
		// The device's OS release is sent with the account, prefixed with "Android ".
		String system = "Android " + android.os.Build.VERSION.RELEASE;
		if (!email.isEmpty() && !name.isEmpty() && !password.isEmpty()
				&& !rePassword.isEmpty()) {

			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				Utils.dialog(
						this,
						getResources().getString(R.string.error_email_address));
			} else {
				if (password.equals(rePassword)) {
					if (password.length() >= 7) {
						Gson gson = new Gson();
						RegisterClass newUser = new RegisterClass();
						// Email, password, system, language and username (taken from the name
						// field) come from the user or device. The remaining fields are fixed
						// literals.
						newUser.setDeviceId("a1b23");
						newUser.setEmail(email);
						newUser.setPassword(password);
						newUser.setSystem(system);
						newUser.setFirstName("Imie");
						newUser.setLastName("Nazwisko");
						newUser.setPhone("telefon");
						newUser.setLanguageId(Utils.getMyLanguageId());
						newUser.setUsername(name);
						String json = gson.toJson(newUser);
						// Passing this activity as the Context lets onPreExecute show the progress
						// dialog on this screen.
						new AsyncRegister(this, json).execute();
					} else {
						Utils.dialog(
								this,
								getResources().getString(
										R.string.error_password_length));
					}

				} else {
					Utils.dialog(this,
							getResources().getString(R.string.error_password));
				}
			}
		} else {
			Utils.dialog(this, getResources().getString(R.string.complete_all_data));
		}
	}

	@Override
	public void onObjectsDownload(Boolean download) {
		if (download == true) {
			mProgressDialog.dismiss();
			this.finish();
			Intent intent = new Intent(this, MenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Toast.makeText(this, R.string.register_ok, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A non-static inner class, so it can assign the activity's mProgressDialog and call its
	 * getResources and getSharedPreferences. The JSON arrives through the constructor, so
	 * execute() takes no arguments.
	 */
	public class AsyncRegister extends AsyncTask<String, Void, String> {

		private final String mJson;

		private final Context mContext;

		public AsyncRegister(Context context, String json) {
			mJson = json;
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = Utils.progressDialog(mContext);
		}

		@Override
		protected String doInBackground(String... params) {
			String responseBody = null;

			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(
						ApiConnect.API_REGISTER);

				httpPost.addHeader(new BasicHeader("Content-Type",
						"application/json"));

				httpPost.setEntity(new StringEntity(mJson, "utf-8"));

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				responseBody = EntityUtils.toString(entity);
			} catch (Exception e) {
			}

			return responseBody;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The null check is needed because doInBackground returns null on failure.
			if (result != null && result.equalsIgnoreCase(error)) {

				Utils.dialog(
						RegisterActivity.this,
						getResources().getString(R.string.error_username_exist));
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}

			else {
				try {
					Gson gson = new Gson();
					ResultClass resultJson = gson.fromJson(result, ResultClass.class);
					// No reply, or a missing or empty token, means the account was not created; the
					// user is told so. The message field only decides which line is logged.
					if (resultJson == null || resultJson.getAuthenticationToken() == null
							|| resultJson.getAuthenticationToken().isEmpty()) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						Utils.dialog(mContext, getResources().getString(R.string.error_sending_info));

						if (resultJson == null || resultJson.getMessage() == null || resultJson.getMessage().isEmpty()) {

							Log.e("RegisterActivity", "No connection with server!");
						} else {

							Log.e("RegisterActivity",
									resultJson.getExceptionMessage());

						}

					} else {

						// The token goes under the key "TOKEN" in a private preferences file of
						// the same name. It is committed synchronously before Utils.update is
						// called.
						mPrefs = getSharedPreferences("TOKEN", MODE_PRIVATE);
						mEditor = mPrefs.edit();
						mEditor.putString("TOKEN",
								resultJson.getAuthenticationToken());
						mEditor.commit();

						// The progress dialog stays open on this path and is closed by
						// onObjectsDownload.
						Utils.update(RegisterActivity.this, mDaoSession);
						SharedPreferences preferences = getSharedPreferences(
								"PREFERENCE", MODE_PRIVATE);
						// In the "PREFERENCE" file, "run" is set to false and "date" to the
						// current date string, as two separate commits to the same file.
						preferences.edit().putBoolean("run", false).commit();
						preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
						preferences.edit()
								.putString("date", Utils.getStringDateNow())
								.commit();
					}

				} catch (JsonParseException e) {
					// A body that is not valid JSON, such as a plain-text error, is shown to the
					// user word for word after the progress dialog closes.
					if (mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					Utils.dialog(mContext, result);
				}
			}
		}
	}

}
