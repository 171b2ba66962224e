/*
 * Runs a text search for places: the keyboard's GO action or the plus button opens a progress
 * dialog, checkAbilityToSearch requires a network and non-empty text, and goSearch sends the query
 * through ApiConnect.searchAllObject. Before sending, the current or last known location is
 * reverse-geocoded to decide whether the user is in Warsaw. That choice picks the query (city 1
 * with coordinates, or city 3 ordered by title) and later the result label. onAllObjectsDownloaded
 * takes the returned list and either reports an error, shows the no-result label or opens
 * SearchResultActivity. The location provider is rebuilt on each resume, and its listener is
 * cleared on pause.
 */
package pl.pelvovik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.graphic.EditTextGoodBook;
import pl.pelvovik.interfaces.OnAllObjectsDownloaded;
import pl.pelvovik.interfaces.OnLocationChange;
import pl.pelvovik.models.AllObjects;
import pl.pelvovik.utils.CityAnalitycsApp;
import pl.pelvovik.utils.MyLocationProvider;
import pl.pelvovik.utils.NetworkService;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class SearchActivity extends Activity implements OnClickListener,
		OnLocationChange, OnAllObjectsDownloaded {

	/**
	 * Holds the activity itself and is used where a Context is needed, including as the target
	 * passed to searchAllObject.
	 */
	private final Context mContext = this;

	private ImageButton mPlusImageButton;

	private EditText mSearchEditText;

	private TextView mNoResultTextView;

	private ProgressDialog mProgressDialog;

	private Location mLocation;

	/**
	 * Set by goSearch before each request and read by goToResult for the label and the "iswarsaw"
	 * extra.
	 */
	private boolean isWarsaw = false;

	private MyLocationProvider mMyLocationProvider;

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((CityAnalitycsApp) this.getApplication()).getTracker();
		mTracker.setScreenName("Search_Activity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		setContentView(R.layout.search_activity);

		ImageButton backImageButton = (ImageButton) findViewById(R.id.back_search);
		TextView titleTextView = (TextView) findViewById(R.id.search_title);

		// Upper-cases the layout's title text using the default locale.
		titleTextView.setText(titleTextView.getText().toString().toUpperCase());

		titleTextView.setPaintFlags(titleTextView.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Only screens 320 px wide or narrower get a left-aligned title with 5 px of left padding.
		if (width <= 320) {

			titleTextView.setPadding(5, 0, 0, 0);
			titleTextView.setGravity(Gravity.LEFT);
		}

		backImageButton.setOnClickListener(this);

		mNoResultTextView = (TextView) findViewById(R.id.search_result_search_ativity);
		mNoResultTextView.setVisibility(View.INVISIBLE);
		mSearchEditText = (EditTextGoodBook) findViewById(R.id.text_search);
		mSearchEditText
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						boolean handled = false;

						// GO starts a search only when no progress dialog is showing, so presses
						// while a search is running are ignored and return false.
						if (actionId == EditorInfo.IME_ACTION_GO) {

							if (mProgressDialog == null
									|| mProgressDialog.isShowing() == false) {
								mProgressDialog = Utils.progressDialog(SearchActivity.this);

								checkAbilityToSearch();

								handled = true;
							}
						}
						return handled;
					}
				});
		mPlusImageButton = (ImageButton) findViewById(R.id.plus_search_imagebutton);
		mPlusImageButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_search:
			dismissProgressDialog();
			this.finish();
			break;
		case R.id.plus_search_imagebutton:
			// Same guard as the keyboard action: a dialog that is showing means a search is in
			// progress, so the click is dropped.
			if (mProgressDialog != null
					&& mProgressDialog.isShowing() == true) {
				break;
			}
			mProgressDialog = Utils.progressDialog(SearchActivity.this);

			checkAbilityToSearch();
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
		// A new provider is created on every resume with a 10 m distance and a 10 s (10 * 1000 ms)
		// time threshold. onPause only detaches the listener.
		mMyLocationProvider = new MyLocationProvider(this);
		mMyLocationProvider.setListener(this);
		mMyLocationProvider.setLocationUpdateMinDistance(10); // 10 m
		mMyLocationProvider.setLocationUpdateMinTime(10 * 1000);
		mMyLocationProvider.startLocationProvider(null);
	}

	protected void onPause() {

		// Detaching stops fixes from reaching onLocationChanged while paused. The provider itself
		// is replaced on the next resume.
		mMyLocationProvider.setListener(null);
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {

		// Keeps only the newest fix, which goSearch prefers over the provider's last known
		// location.
		if (mMyLocationProvider != null) {
			mLocation = location;
		}

	}

	@Override
	public void onAllObjectsDownloaded(List<AllObjects> allObjectsList) {
		dismissProgressDialog();
		// A null list is reported as a lost connection and an empty list shows the no-result
		// label. Because of this, goToResult's own empty branch is reached only when it is called
		// directly.
		if (allObjectsList == null) {
			Utils.dialog(mContext, getString(R.string.no_internet_connection));
		} else if (allObjectsList.size() == 0) {
			mNoResultTextView.setVisibility(View.VISIBLE);
		} else {
			goToResult(allObjectsList);

		}
	}

	public void goToResult(List<AllObjects> allObjectsList) {

		if (allObjectsList.size() == 0) {
			// Hides the keyboard through the focused view's window token before the label is
			// shown.
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			mNoResultTextView.setVisibility(View.VISIBLE);
			mNoResultTextView.requestFocus();
		} else {

			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			mNoResultTextView.setVisibility(View.INVISIBLE);

			Intent intent = new Intent(this, SearchResultActivity.class);
			// The list is cast to Serializable for the extra, so the List implementation passed in
			// must be serializable, or the cast throws.
			intent.putExtra("points", (Serializable) allObjectsList);

			String searchLabel = "Trójmiasto";
			if (isWarsaw) {

				searchLabel = getResources().getString(R.string.in_my_district);
			}

			intent.putExtra("search", searchLabel);
			intent.putExtra("iswarsaw", isWarsaw);

			dismissProgressDialog();
			startActivity(intent);
		}

	}

	private boolean checkIsWarsaw(Location myLastLocation) {
		Address address = null;
		// Asks for a single address with an English locale, so the locality can be compared
		// case-insensitively with "warsaw". An IOException from the geocoder is logged and the
		// method falls through to false.
		Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
		try {
			address = geocoder.getFromLocation(
					myLastLocation.getLatitude(),
					myLastLocation.getLongitude(), 1).get(0);
			// A null locality lands in the NullPointerException branch, and no address at all in
			// the IndexOutOfBoundsException one, so the method returns false.
			if (address.getLocality().equalsIgnoreCase("warsaw")) {
				return true;
			}
		} catch (IOException e) {
			Log.e("SearchActivity", "checkIsWarsaw - IOException");
			e.printStackTrace();

		} catch (NullPointerException e) {
			Log.e("SearchActivity", "checkIsWarsaw - NullPointerException");
			e.printStackTrace();
		} catch (IndexOutOfBoundsException mIndexOutOfBoundsException) {
			Log.e("SearchActivity", "checkIsWarsaw - no address");
		}

		return false;
	}

	private void checkAbilityToSearch() {
		// Network is checked before text. Each failure closes the progress dialog the caller
		// opened and then shows its own message.
		if (Utils.isNetworkAvailable(this)) {
			if (mSearchEditText.getText().length() > 0) {
				// wolna ścieżka do wyszukiwania :)
				goSearch();
			} else {
				dismissProgressDialog();
				Utils.dialog(
						mContext,
						getResources().getString(R.string.no_text_to_search));
			}
		} else {
			dismissProgressDialog();
			Utils.dialog(this,
					getResources().getString(R.string.no_internet_connection));
		}

	}

	public void goSearch() {

		// Location precedence: the newest fix, then the provider's last known location, otherwise
		// not Warsaw without geocoding.
		if (mLocation != null) {

			isWarsaw = checkIsWarsaw(mLocation);
		} else if (mMyLocationProvider.getLastKnownLocation() != null) {
			isWarsaw = checkIsWarsaw(mMyLocationProvider.getLastKnownLocation());

		} else {
			isWarsaw = false;
		}

		ApiConnect apiConnect = new ApiConnect();
		String text = mSearchEditText.getText().toString();
		// Only spaces are percent-encoded, so "old town" becomes "old%20town" and other characters
		// pass through unchanged. The encoded text is also what the analytics label records.
		text = text.replace(" ", "%20");

		mTracker.send(new HitBuilders.EventBuilder().setAction("search")
				.setLabel("search " + text).build());

		if (isWarsaw) {
			// the Warsaw check may have used the last known location
			Location searchLocation = mLocation != null ? mLocation
					: mMyLocationProvider.getLastKnownLocation();
			// The Warsaw query uses cityId=1 and sends the position as latitude and longitude
			// joined by a semicolon.
			apiConnect.searchAllObject(mContext, "nameFilter=" + text
					+ "&cityId=1" + "&location=" + searchLocation.getLatitude()
					+ ";" + searchLocation.getLongitude());
		} else {

			// Otherwise the query uses cityId=3, sends no location and orders the results by the
			// Title column.
			apiConnect.searchAllObject(mContext, "nameFilter=" + text
					+ "&cityId=3&orderByColumn=Title");
		}

	}

	/**
	 * Can be called whether or not a search was started: a null dialog or one that is not showing
	 * is left alone.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	}

}
