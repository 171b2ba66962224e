/*
 * Static helpers used across the screens, with no state beyond the lazily built image options.
 * Dialogs are moved onto the main thread and shown only on live activities. getPoint and
 * getLocation convert between map points and location strings, and update and updateTags fill the
 * local database from the API through the given DaoSession. setUpLanguage, getMyLanguageId and
 * getLanguagesList agree on ids 1 for Polish and 2 for English.
 */
package pl.pelvovik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.osmdroid.util.GeoPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Point;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.models.Languages;
import pl.pelvovik.models.Tags;
import pl.pelvovik.view.R;

/**
 * Static helpers shared by the screens. Locations travel as "lat;lng" strings with dot decimals,
 * dates as "yyyy-MM-dd'T'HH:mm:ss".
 */
public final class Utils {

	private static final String TAG = "Utils";
	/**
	 * Formats to exactly 19 characters, which is why getDateFromString keeps the first 19 of its
	 * input.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final int LOG_CHUNK = 4000;

	private static DisplayImageOptions sDisplayImageOptions;

	private Utils() {
	}

	/**
	 * Message dialog with an OK button. Safe to call from any thread: off the main thread it is
	 * posted to the main looper. Nothing is shown for a finishing activity; a context that is no
	 * activity gets a toast, because a dialog needs a window.
	 */
	public static void dialog(final Context ctx, final String message) {
		// On a thread without a looper myLooper() is null, which also differs from the main
		// looper, so such calls are posted too. The posted run re-enters this method on the main
		// thread, where the check passes.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dialog(ctx, message);
				}
			});
			return;
		}
		if (!(ctx instanceof Activity)) {
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (((Activity) ctx).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(ctx)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Creates and shows an indeterminate progress dialog. It is shown only on a live activity, so
	 * callers can always call isShowing() and dismiss() on the result.
	 */
	public static ProgressDialog progressDialog(Context ctx) {
		ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(ctx.getString(R.string.procesing));
		// A non-activity context also gets a dialog that is built but never shown.
		if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
			progressDialog.show();
		}
		return progressDialog;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline, as does having no active network or
		// one not yet connected.
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isGpsAvailable(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			Log.e(TAG, "isGpsAvailable: " + e.getMessage());
			return false;
		}
	}

	public static boolean isGeoLocalizationEnabled(Context ctx) {
		// File and key are both "geolocalization"; with no stored value the feature counts as on.
		return ctx.getSharedPreferences("geolocalization", Context.MODE_PRIVATE)
				.getBoolean("geolocalization", true);
	}

	/**
	 * Parses "lat;lng" (or "lat,lng"), e.g. "52.2297;21.0122". Throws IllegalArgumentException
	 * (NumberFormatException) for anything else.
	 */
	public static GeoPoint getPoint(String location) {
		if (location == null) {
			throw new IllegalArgumentException("no location");
		}
		// The first ';' decides. Without one the comma is the separator, so "52.2297,21.0122"
		// works, but "52,2297;21,0122" splits at ';' and then fails in parseDouble.
		String separator = location.indexOf(';') >= 0 ? ";" : ",";
		String[] parts = location.split(separator);
		// split drops trailing empty parts, so "52.2;" gives one part and "1;2;3" gives three;
		// both are rejected here.
		if (parts.length != 2) {
			throw new IllegalArgumentException("bad location: " + location);
		}
		return new GeoPoint(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
	}

	/**
	 * The inverse of getPoint: "lat;lng" with dot decimals.
	 */
	public static String getLocation(GeoPoint geoPoint) {
		// Locale.US keeps the decimal point. setUpLanguage may make Polish the default, and its
		// comma decimals could not be read back by getPoint. Six decimals turn 52.2297 into
		// "52.229700".
		return String.format(Locale.US, "%.6f;%.6f", geoPoint.getLatitude(), geoPoint.getLongitude());
	}

	/**
	 * "350 m"; a null distance (not known yet) gives the "processing" text.
	 */
	public static String distance(Integer meters, Context ctx) {
		if (meters == null) {
			return ctx.getString(R.string.procesing);
		}
		return meters + " " + ctx.getString(R.string.meters);
	}

	public static String getStringDateNow() {
		// Written in the device's default time zone with no zone suffix, so getDateFromString
		// reads it back in the same zone.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Parses the server's "yyyy-MM-dd'T'HH:mm:ss", ignoring fractional seconds; a trailing 'Z'
	 * is read as UTC. Never returns null: a missing or bad date gives now.
	 */
	public static Date getDateFromString(String date) {
		if (date != null && date.length() >= 19) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			// Only a literal trailing 'Z' switches to UTC. Without it, and for any other suffix
			// such as an offset, the time is read in the device's default zone.
			if (date.endsWith("Z")) {
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			try {
				// Cutting at 19 characters drops fractional seconds and any zone marker, neither
				// of which the pattern has a field for.
				return format.parse(date.substring(0, 19));
			} catch (ParseException e) {
				Log.e(TAG, "getDateFromString: " + date);
			}
		}
		return new Date();
	}

	/**
	 * Shared display options for Universal Image Loader: memory and disk cache, and the default
	 * picture for a missing or failed image.
	 */
	public static synchronized DisplayImageOptions getDisplayImageOptions() {
		if (sDisplayImageOptions == null) {
			sDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageForEmptyUri(R.drawable.default_picture)
					.showImageOnFail(R.drawable.default_picture)
					.build();
		}
		return sDisplayImageOptions;
	}

	/**
	 * Category id to its icon, from CategoryUtil's icon table.
	 */
	public static HashMap<Integer, Drawable> getCategoryImage(Context ctx) {
		// Each call builds a new map and loads every drawable again; keys are category ids, and
		// values come from the resource ids in the icon table.
		SparseIntArray icons = CategoryUtil.getInstance(ctx).getIcons();
		HashMap<Integer, Drawable> images = new HashMap<Integer, Drawable>();
		for (int i = 0; i < icons.size(); i++) {
			images.put(icons.keyAt(i), ctx.getResources().getDrawable(icons.valueAt(i)));
		}
		return images;
	}

	/**
	 * Decodes an image file scaled down (by a power of two) to about the requested size. A
	 * "file://" prefix is dropped. Throws IllegalArgumentException when the file cannot be decoded.
	 */
	public static Bitmap decodeBitmapFromUri(String path, int reqWidth, int reqHeight) {
		if (path != null && path.startsWith("file://")) {
			path = path.substring(7);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while halving once more still meets both requested sizes. Example: a 4000x3000
		// file with 800x600 requested goes 1, 2, 4 and stops because 4000/8 is 500, below 800; the
		// bitmap then decodes at about 1000x750.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IllegalArgumentException("cannot decode " + path);
		}
		return bitmap;
	}

	/**
	 * After a sign-in: downloads the user (which stores "user_id"), points, news, tags, cities and
	 * subscriptions, and registers the device. The tasks share AsyncTask's serial executor, so
	 * they run in this order; points come before news because news marks stored points.
	 * Loading points needs a context that implements OnObjectsDownload, which it calls when done.
	 */
	public static void update(Context ctx, DaoSession daoSession) {
		// One ApiConnect instance issues every request below, and each call only queues its task,
		// so this method returns before any download ends.
		ApiConnect apiConnect = new ApiConnect();
		apiConnect.getMineData(ctx, daoSession.getUserDao());
		// Without an OnObjectsDownload context the points step is skipped but the rest still run,
		// so news then works against whatever points are already stored.
		if (ctx instanceof OnObjectsDownload) {
			apiConnect.getPoints(ctx, daoSession.getPointDao(), daoSession.getPictureDao());
		} else {
			Log.e(TAG, "update: points need an OnObjectsDownload context");
		}
		apiConnect.getNews(ctx, daoSession.getPointDao(), daoSession.getNewsDao());
		apiConnect.getTags(ctx, daoSession.getTagDao());
		apiConnect.getCities(ctx, daoSession.getCityDao());
		apiConnect.getSubscriptionsMy(ctx, daoSession.getSubscriptionDao(), daoSession.getSubscriptionCityDao());
		apiConnect.setRegisterDevice(ctx, ApiConnect.DEVICE_ID);
	}

	/**
	 * Synchronous tag download for a worker thread. Failures are logged, not thrown.
	 */
	public static void updateTags(Context ctx, DaoSession daoSession) {
		String response = ApiConnect.getResponse(ctx, ApiConnect.API_GET_TAGS);
		if (response == null) {
			Log.e(TAG, "updateTags: no response");
			return;
		}
		try {
			Tags tags = new Gson().fromJson(response, Tags.class);
			if (tags != null && tags.getTags() != null) {
				// Writes all tags in one transaction and replaces rows with the same ID, so a
				// repeated download updates names instead of adding duplicates.
				daoSession.getTagDao().insertOrReplaceInTx(tags.getTags());
			}
		} catch (Exception e) {
			Log.e(TAG, "updateTags: " + e.getMessage());
		}
	}

	/**
	 * Applies the language stored in "PREFERENCE"/"languages" ("pl" or "en", default "pl") to the
	 * default locale and to the resources of ctx and of the application.
	 */
	public static void setUpLanguage(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		// Setting the default locale also changes how numbers and dates format across the process,
		// which is why getLocation and the date helpers pin Locale.US.
		Locale locale = new Locale(preferences.getString("languages", "pl"));
		Locale.setDefault(locale);
		updateLocale(ctx.getResources(), locale);
		Context appContext = ctx.getApplicationContext();
		// When ctx is itself the application, both share one Resources object, and this comparison
		// avoids updating it twice.
		if (appContext != null && appContext.getResources() != ctx.getResources()) {
			updateLocale(appContext.getResources(), locale);
		}
	}

	@SuppressWarnings("deprecation")
	private static void updateLocale(Resources resources, Locale locale) {
		// A copy is changed rather than the object getConfiguration returns, and
		// updateConfiguration then applies it with the current display metrics.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * 2 for an English default locale, 1 (Polish) for any other, as in ProfileActivity.
	 */
	public static Long getMyLanguageId() {
		// Compares only the language code, so "en" with any country gives 2. Because setUpLanguage
		// sets the default, the result follows the stored preference.
		return "en".equals(Locale.getDefault().getLanguage()) ? 2L : 1L;
	}

	/**
	 * Index 0 is id 1 (Polish), index 1 is id 2 (English).
	 */
	public static List<Languages> getLanguagesList() {
		List<Languages> languages = new ArrayList<Languages>();
		languages.add(new Languages(1, "Polski"));
		languages.add(new Languages(2, "English"));
		return languages;
	}

	public static void shareOnWall(Activity activity, Facebook facebook, String title, String description, String pictureUrl) {
		Bundle params = new Bundle();
		params.putString("name", title);
		params.putString("description", description);
		if (pictureUrl != null) {
			params.putString("picture", pictureUrl);
		}
		// Opens the feed dialog on the activity. Completion and cancellation are only logged, and
		// nothing is reported back to the caller.
		facebook.dialog(activity, "feed", params, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				Log.v(TAG, "shared on wall: " + values);
			}

			@Override
			public void onCancel() {
				Log.v(TAG, "share cancelled");
			}
		});
	}

	/**
	 * Shares a point with its main picture, else its first picture, if it has any.
	 */
	public static void shareOnWall(Activity activity, Facebook facebook, Point point) {
		String picture = null;
		// Order of preference: the main picture, then the first API picture URL, then the URL of
		// the first point picture. getPicturesUri, which checkPoint also accepts, is not used
		// here, so a point with only those pictures is shared without one.
		if (!TextUtils.isEmpty(point.getMainPicture())) {
			picture = point.getMainPicture();
		} else if (hasItems(point.getPicturesApi())) {
			picture = point.getPicturesApi().get(0);
		} else if (hasItems(point.getPicturesPoint())) {
			picture = point.getPicturesPoint().get(0).getUrl();
		}
		shareOnWall(activity, facebook, point.getName(), point.getDescription(), picture);
	}

	/**
	 * A point is complete with a name, a description, a category, a location and a picture (the
	 * main one or any in its lists).
	 */
	public static boolean checkPoint(Point point) {
		// Checks run left to right, so a null point returns false before any getter is called;
		// empty strings count as missing, just like null.
		if (point == null || TextUtils.isEmpty(point.getName()) || TextUtils.isEmpty(point.getDescription())
				|| point.getCategoryId() == null || TextUtils.isEmpty(point.getLocation())) {
			return false;
		}
		return !TextUtils.isEmpty(point.getMainPicture()) || hasItems(point.getPicturesUri())
				|| hasItems(point.getPicturesApi()) || hasItems(point.getPicturesPoint());
	}

	private static boolean hasItems(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * Logs a long text in pieces, because logcat cuts lines at about 4 KB.
	 */
	public static void printBigString(String tag, String text) {
		// Example: 9000 characters log as 0-4000, 4000-8000 and 8000-9000, and an empty text logs
		// nothing.
		for (int start = 0; start < text.length(); start += LOG_CHUNK) {
			Log.v(tag, text.substring(start, Math.min(text.length(), start + LOG_CHUNK)));
		}
	}
}
