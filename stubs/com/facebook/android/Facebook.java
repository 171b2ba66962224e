// Stand-in for the Facebook SDK com.facebook.android.Facebook share dialog (sign-in service).
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stand-in for the old Facebook SDK dialog class com.facebook.android.Facebook: dialog() posts
 * nothing, it shows what would be posted (title = the action, one line per present name, caption,
 * description, picture and link parameter). OK reports the post as done, with the posted
 * parameters, and keeps them for getLastPosted(); Cancel or back reports onCancel.
 */
public class Facebook {

	private static final String[] SHOWN_PARAMS = { "name", "caption", "description", "picture", "link" };

	private static Bundle sLastPosted;

	private final String mAppId;

	/**
	 * The SDK's listener also has onError and onFacebookError.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	public Facebook(String appId) {
		// Kept but never used; the SDK sends it with the dialog request.
		mAppId = appId;
	}

	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
		StringBuilder message = new StringBuilder();
		for (String key : SHOWN_PARAMS) {
			String value = parameters.getString(key);
			if (value != null) {
				if (message.length() > 0) {
					message.append('\n');
				}
				message.append(key).append(": ").append(value);
			}
		}
		new AlertDialog.Builder(context)
				.setTitle(action)
				.setMessage(message.toString())
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setLastPosted(new Bundle(parameters));
						// The SDK passes the values the server sent back, such as the post id, not
						// the request's parameters.
						listener.onComplete(parameters);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	private static synchronized void setLastPosted(Bundle parameters) {
		sLastPosted = parameters;
	}

	/**
	 * Stand-in only: the parameters of the last post confirmed with OK, or null.
	 */
	public static synchronized Bundle getLastPosted() {
		return sLastPosted;
	}
}
