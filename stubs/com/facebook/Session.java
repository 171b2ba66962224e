// Stand-in for the Facebook SDK 3 Session (sign-in service).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 Session (sign-in service). Nobody is signed in until a test
 * gives the stand-in an account with setAccount. Opening a session plays a finished sign-in: the
 * activity's onActivityResult gets (request code, RESULT_OK) when an account is set, or
 * RESULT_CANCELED when none is, posted to the main looper; forwarding that result to
 * onActivityResult of the session opens it (token "fb-" + account id) or ends it in
 * CLOSED_LOGIN_FAILED.
 */
public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;
	private static GraphUser sAccount;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private OpenRequest mPendingRequest;
	private StatusCallback mCallback;

	/**
	 * The context is ignored; the SDK reads the application id from it.
	 */
	public Session(Context context) {
	}

	/**
	 * Stand-in only: the account a sign-in ends with. A null id clears it, so sign-ins fail.
	 */
	public static synchronized void setAccount(String id, String firstName, String lastName, String email) {
		sAccount = id == null ? null : new Account(id, firstName, lastName, email);
	}

	static synchronized GraphUser getAccount() {
		return sAccount;
	}

	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	public static synchronized void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * An already opened active session is reported to the callback at once (directly, on the
	 * calling thread) and returned. Otherwise, when allowLoginUI is true, a new active session
	 * starts a sign-in whose result comes back through the activity's onActivityResult; when it
	 * is false, null is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session active = getActiveSession();
		if (active != null && active.isOpened()) {
			if (callback != null) {
				callback.call(active, active.getState(), null);
			}
			return active;
		}
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final SessionState getState() {
		return mState;
	}

	public final boolean isOpened() {
		return mState.isOpened();
	}

	public final String getAccessToken() {
		return mAccessToken;
	}

	public final void openForPublish(OpenRequest openRequest) {
		open(openRequest);
	}

	private void open(final OpenRequest request) {
		if (mState != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + mState);
		}
		mPendingRequest = request;
		mCallback = request.mCallback;
		changeState(SessionState.OPENING, null);
		final int resultCode = getAccount() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverResult(request.mActivity, request.mRequestCode, resultCode, new Intent());
			}
		});
	}

	// Calls the protected Activity.onActivityResult, the way the finished sign-in screen does.
	private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (activity.isDestroyed()) {
			return;
		}
		try {
			Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(activity, requestCode, resultCode, data);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finishes a pending sign-in. Returns false when the result is not for this session.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (mPendingRequest == null || requestCode != mPendingRequest.mRequestCode) {
			return false;
		}
		mPendingRequest = null;
		GraphUser account = getAccount();
		if (resultCode == Activity.RESULT_OK && account != null) {
			// A made-up token; the SDK gets a real access token from the sign-in.
			mAccessToken = "fb-" + account.getId();
			changeState(SessionState.OPENED, null);
		} else {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
		}
		return true;
	}

	public final void closeAndClearTokenInformation() {
		// The SDK also wipes the cached token and the web sign-in cookies; nothing is cached here.
		mAccessToken = null;
		mPendingRequest = null;
		if (!mState.isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	private void changeState(SessionState state, Exception exception) {
		mState = state;
		if (mCallback != null) {
			mCallback.call(this, state, exception);
		}
	}

	public static final class Builder {

		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Session build() {
			return new Session(mContext);
		}
	}

	public static class OpenRequest {

		private final Activity mActivity;
		private StatusCallback mCallback;
		private SessionLoginBehavior mLoginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
		private int mRequestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			mCallback = statusCallback;
			return this;
		}

		public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			// Stored but never read, so each behavior signs in alike, where the SDK picks single
			// sign-on or the web dialog by it.
			mLoginBehavior = loginBehavior;
			return this;
		}

		public final OpenRequest setPermissions(List<String> permissions) {
			// Kept but never read; the SDK asks the user for these permissions.
			mPermissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	// The signed-in user as the "me" request returns it.
	private static final class Account implements GraphUser {

		private final Map<String, Object> mProperties = new HashMap<String, Object>();

		Account(String id, String firstName, String lastName, String email) {
			mProperties.put("id", id);
			mProperties.put("first_name", firstName);
			mProperties.put("last_name", lastName);
			mProperties.put("email", email);
		}

		@Override
		public String getId() {
			return (String) mProperties.get("id");
		}

		@Override
		public String getFirstName() {
			return (String) mProperties.get("first_name");
		}

		@Override
		public String getLastName() {
			return (String) mProperties.get("last_name");
		}

		@Override
		public Object getProperty(String propertyName) {
			return mProperties.get(propertyName);
		}
	}
}
