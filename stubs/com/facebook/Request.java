// Stand-in for the Facebook SDK 3 Request (sign-in service).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3 Request: the "me" request answers on the main looper with the
 * account given to Session.setAccount, when the session is opened, and with null otherwise.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request() {
	}

	/**
	 * Returns nothing and sends no network request, unlike the SDK, which returns a
	 * RequestAsyncTask.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser account = Session.getAccount();
				if (callback == null) {
					return;
				} else if (session == null || !session.isOpened()) {
					callback.onCompleted(null, new Response("session not opened"));
				} else if (account == null) {
					callback.onCompleted(null, new Response("no account"));
				} else {
					callback.onCompleted(account, new Response(null));
				}
			}
		});
	}
}
