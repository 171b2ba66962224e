/*
 * Every fix goes first through the superclass, which decides whether it becomes the last known
 * location. Only fixes that do are forwarded to the listener, always on the main thread: directly
 * when already there, otherwise posted through a handler bound to the main looper.
 */
package pl.pelvovik.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

import pl.pelvovik.interfaces.OnLocationChange;

/**
 * osmdroid's GPS and network location provider that also hands every fix it accepts to an
 * OnLocationChange listener, on the main thread.
 */
public class MyLocationProvider extends GpsMyLocationProvider {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because it can be written from any thread and is read on the main thread.
	 */
	private volatile OnLocationChange mListener;

	public MyLocationProvider(Context context) {
		super(context);
	}

	/**
	 * null stops the callbacks. The listener is read when a fix is delivered, so it can be set
	 * before or after startLocationProvider.
	 */
	public void setListener(OnLocationChange listener) {
		mListener = listener;
	}

	@Override
	public void onLocationChanged(final Location location) {
		super.onLocationChanged(location);
		// osmdroid drops a network fix that comes shortly after a GPS one; such a fix does not
		// become the last known location and is not passed on.
		if (getLastKnownLocation() != location) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(location);
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(location);
				}
			});
		}
	}

	private void deliver(Location location) {
		// Read once into a local, so a setListener(null) that lands between the check and the call
		// cannot cause a null dereference.
		OnLocationChange listener = mListener;
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}
}
