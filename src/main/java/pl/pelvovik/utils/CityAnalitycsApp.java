/*
 * Application subclass created once per process, before any activity. onCreate configures the
 * shared ImageLoader singleton, and getTracker lazily creates one analytics tracker that every
 * screen reaches through the application object.
 */
package pl.pelvovik.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Application object: owns the single analytics tracker and sets up the image loader.
 */
public class CityAnalitycsApp extends Application {

	private static final String TRACKING_ID = "UA-00000000-1";

	/**
	 * Created on the first getTracker call and kept for the life of the process.
	 */
	private Tracker mTracker;

	/**
	 * Many screens display images without initialising the loader themselves, and after a process
	 * restart they can come up before MenuActivity has run. The configuration is the one
	 * MenuActivity uses, so its own init (ignored once the loader is set up) changes nothing.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (!ImageLoader.getInstance().isInited()) {
			// A priority below normal keeps decoding from competing with the UI thread. Keeping
			// one cached size per image holds memory down, and LIFO loads the most recently
			// requested images first.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			ImageLoader.getInstance().init(config);
		}
	}

	/**
	 * synchronized so two threads calling at once cannot each create their own tracker.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
