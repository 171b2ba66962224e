/*
 * Lets the signed-in user change their email, display name and password. onCreate sends a
 * screen-view hit, opens the local database and loads the user whose id is stored under "user_id".
 * It then fills the email and name fields. The update button checks the network, then updateData
 * validates the fields and sends the old password plus the changed values through
 * ApiConnect.updateUser, with this activity as callback. onObjectsDownload writes the edited user
 * to the local database only when the server call succeeds, and shows a result dialog either way.
 */
package pl.pelvovik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.User;
import pl.pelvovik.database.UserDao;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.MyDataClass;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class MyData extends Activity implements View.OnClickListener,
		OnObjectsDownload {

	private OnObjectsDownload mOnObjectsDownload;
	private Context mContext;

	private EditText mEmailEditText;
	private EditText mDisplayNameEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordRepeatEditText;
	private EditText mOldPasswordEditText;

	private User mUser;
	private UserDao mUserDao;

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        Tracker t = ((CityAnalitycsApp)this.getApplication()).getTracker();
        t.setScreenName("MyData_Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
		setContentView(R.layout.my_data_activity);

		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
				"ogarnij-miasto-db", null);
		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		DaoSession daoSession = daoMaster.newSession();

		mUserDao = daoSession.getUserDao();
		// The id defaults to 0 when none is stored. A matching user row must exist, because mUser
		// is read below without a check.
		Long myUserId = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
				.getLong("user_id", 0L);
		mUser = mUserDao.queryBuilder().where(UserDao.Properties.Id.eq(myUserId))
				.unique();

		mContext = this;
		mEmailEditText = (EditText) findViewById(R.id.email_my_data);
		mDisplayNameEditText = (EditText) findViewById(R.id.name_my_data);
		mPasswordEditText = (EditText) findViewById(R.id.password_my_data);
		mPasswordRepeatEditText = (EditText) findViewById(R.id.password_repeat_my_data);
		mOldPasswordEditText = (EditText) findViewById(R.id.old_password_my_data);

		mEmailEditText.setText(mUser.getEmail());
		mDisplayNameEditText.setText(mUser.getDisplayName());

		ImageButton backImageButton = (ImageButton) findViewById(R.id.back_my_data);
		ImageButton updateImageButton = (ImageButton) findViewById(R.id.update_my_data);

		backImageButton.setOnClickListener(this);
		updateImageButton.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.my_data_title);
		// Uppercases the title with the default locale. The underline flag is OR'ed in so the
		// existing paint flags are kept.
		title.setText(title.getText().toString().toUpperCase());
		title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_my_data:
			finish();
			break;
		case R.id.update_my_data:
			// updateData runs only with a network connection; otherwise a dialog is shown and
			// nothing is sent.
			if (Utils.isNetworkAvailable(this)) {
				updateData();
			} else {
				Utils.dialog(this,
						getResources().getString(R.string.no_internet_connection));
			}
			break;
		default:
			break;
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        NetworkService.setActivity(this);
        NetworkService.checkNetwork(this);
    }

    private void updateData() {
		String password = mPasswordEditText.getText().toString();
		String rePassword = mPasswordRepeatEditText.getText().toString();
		String oldPassword = mOldPasswordEditText.getText().toString();
		String email = mEmailEditText.getText().toString();
		String displayName = mDisplayNameEditText.getText().toString();
		boolean change = false;
		// An empty email keeps the current one; a non-empty email must match the standard email
		// pattern.
		if (!email.isEmpty()
				&& !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Utils.dialog(this,
					getResources().getString(R.string.error_email_address));
			return;
		}
		if (!password.isEmpty()) {
			// Passwords of 6 characters or fewer are rejected: "abcdef" fails and "abcdefg"
			// passes.
			if (password.length() <= 6) {
				Utils.dialog(this,
						getResources()
								.getString(R.string.error_password_length));
				return;
			}
			if (!password.equals(rePassword)) {
				Utils.dialog(this,
						getResources().getString(R.string.error_password));
				return;
			}
			// The new password must differ from the old one.
			if (oldPassword.equals(password)) {
				Utils.dialog(this,
						getResources().getString(R.string.error_old_password));
				return;
			}
		}
		// The old password is required for any update, even when only the display name changes.
		if (oldPassword.isEmpty()) {
			Utils.dialog(this,
					getResources().getString(
							R.string.error_old_password_empty));
		} else {
			MyDataClass obj = new MyDataClass();
			obj.setOldPassword(oldPassword);
			// Only non-empty fields go into the request. If all three are empty, change stays
			// false, no request is sent and no message is shown.
			if (!password.isEmpty()) {
				obj.setNewPassword(password);
				change = true;
			}
			if (!email.isEmpty()) {
				// mUser is edited in memory before the request. These edits reach the database
				// only in onObjectsDownload on success.
				mUser.setEmail(email);
				obj.setNewMail(email);
				change = true;
			}
			if (!displayName.isEmpty()) {
				mUser.setDisplayName(displayName);
				obj.setDisplayName(displayName);
				change = true;
			}
			Gson gson = new Gson();
			String json = gson.toJson(obj);

			if (change) {
				ApiConnect apiConnect = new ApiConnect();
				// This activity is the callback, so the server result comes back through
				// onObjectsDownload.
				mOnObjectsDownload = this;
				apiConnect.updateUser(mContext, json, mOnObjectsDownload);
			}
		}
	}

	@Override
	public void onObjectsDownload(Boolean isOk) {
		if (isOk) {
			// Persists the in-memory edits made in updateData; on failure they are not written.
			mUserDao.update(mUser);
			Utils.dialog(mContext,
					getString(R.string.user_update_ok));
		} else {
			Utils.dialog(mContext, getString(R.string.error_sending_info));
		}

	}

}
