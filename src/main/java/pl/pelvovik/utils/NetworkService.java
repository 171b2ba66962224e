/*
 * Static state links the two paths: checkNetwork records the current state and warns at once,
 * while onReceive compares each new state with the recorded one.
 */
package pl.pelvovik.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import pl.pelvovik.view.R;

/**
 * Warns about a missing internet connection. Activities register themselves in onResume and
 * check there; connectivity broadcasts warn the foreground activity when the connection drops.
 */
public class NetworkService extends BroadcastReceiver {

	/**
	 * Weak, so holding the activity here does not keep a finished one alive; get() returns null
	 * once it has been collected.
	 */
	private static WeakReference<Activity> mActivity;
	/**
	 * Result of the last check, so a broadcast warns only when the connection has just gone.
	 */
	private static boolean mOnline = true;

	public static void setActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public static void checkNetwork(Context ctx) {
		mOnline = Utils.isNetworkAvailable(ctx);
		if (!mOnline) {
			Utils.dialog(ctx, ctx.getString(R.string.no_internet_connection));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Trace: going from online to offline warns once; a second offline broadcast sees
		// wasOnline false and stays silent; coming back online only records true.
		boolean wasOnline = mOnline;
		mOnline = Utils.isNetworkAvailable(context);
		if (mOnline || !wasOnline) {
			return;
		}
		Activity activity = mActivity != null ? mActivity.get() : null;
		if (activity != null && !activity.isFinishing()) {
			Utils.dialog(activity, activity.getString(R.string.no_internet_connection));
		}
	}
}
