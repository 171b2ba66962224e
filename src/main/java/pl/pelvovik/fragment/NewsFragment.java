/*
 * Shows one news item taken from the fragment arguments and lets the user go back, share it, open
 * a note for it or toggle its encompassed state. The toggle is a round trip: onClick sends a put
 * or delete request through ApiConnect with this fragment as the callback, and onObjectsDownload
 * changes the local flag and icon only after a successful reply, then saves the item through
 * NewsDao. The database session either comes from the constructor or is opened in onCreateView
 * when none was given.
 */
package pl.pelvovik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import pl.pelvovik.activity.AddNoteActivity;
import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.NewsDao;
import pl.pelvovik.interfaces.OnObjectsDownload;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class NewsFragment extends Fragment implements View.OnClickListener,
		OnObjectsDownload {

	/**
	 * Przycisk przekazujący informacje o ogarnięsteh lub oddogarnięciu
	 */
	private ImageButton mEmbraceImageButton;

	/**
	 * Przycisk do obsługi notatki odnośnie obecnego Newsa
	 */
	private ImageView mNoteImageView;

	/**
	 * Obiekt do komunikacji z bazą danych SQL dla modułu News
	 */
	private NewsDao mNewsDao;

	/**
	 * Interfejs przekazujący info o wysłaniu informacji o ogarnięciu
	 */
	private OnObjectsDownload mOnEncompassedSend;

	/**
	 * Created in onCreateView and used only by the share button.
	 */
	private Facebook mFacebook;

	/**
	 * Obiekt z aktualnym News'em
	 */
	private News mNews;
	/**
	 * Must be non-null by the time onCreateView asks it for the NewsDao.
	 */
	private DaoSession mDaoSession;

	public NewsFragment(DaoSession daoSession) {
		mDaoSession = daoSession;
	}

	/**
	 * Used when the system rebuilds the fragment; onCreateView then opens a session itself.
	 */
	public NewsFragment() {
	}

	/**
	 * Metoda była dziedziczona przy tworzeniu obiektu, uzupełnia dane na
	 * podstawie pobranych informacji
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments must hold a Serializable "news"; with no bundle or no such entry, a
		// NullPointerException is thrown here or when mNews is first read.
		Bundle bundle = this.getArguments();
		final View rootView = inflater.inflate(R.layout.news_fragment,
				container, false);
		assert rootView != null;
		mNews = (News) bundle.getSerializable("news");
		ImageButton backImageButton = (ImageButton) rootView
				.findViewById(R.id.back_news);
		ImageButton facebookImageButton = (ImageButton) rootView
				.findViewById(R.id.facebook_news);
		mEmbraceImageButton = (ImageButton) rootView
				.findViewById(R.id.embrace_news);
		mNoteImageView = (ImageView) rootView
				.findViewById(R.id.note_news_image_button);
		backImageButton.setOnClickListener(this);
		mEmbraceImageButton.setOnClickListener(this);
		mNoteImageView.setOnClickListener(this);
		facebookImageButton.setOnClickListener(this);
		TextView title = (TextView) rootView.findViewById(R.id.title_news);
		TextView category = (TextView) rootView
				.findViewById(R.id.category_news);
		TextView distance = (TextView) rootView
				.findViewById(R.id.distance_news);
		TextView content = (TextView) rootView
				.findViewById(R.id.description_news);
		CategoryUtil categoryUtil = CategoryUtil.getInstance(getActivity());
		// The category id's int value is used to look up a string resource id, which getString
		// then resolves to the shown text.
		category.setText(getString(categoryUtil.getCategoriesText().get(
				mNews.getCategoryId().intValue())));
		title.setText(mNews.getTitle());
		// With geolocation off, the stored distance is not shown and a processing text appears
		// instead.
		if (Utils.isGeoLocalizationEnabled(getActivity())) {
			distance.setText(Utils.distance(mNews.getDistance(),
					this.getActivity().getBaseContext()));
		} else {
			distance.setText(R.string.procesing);
		}
		content.setText(mNews.getContent());
		if (mDaoSession == null) {
			mDaoSession = new DaoMaster(new DaoMaster.DevOpenHelper(getActivity(), "ogarnij-miasto-db", null)
					.getWritableDatabase()).newSession();
		}
		mNewsDao = mDaoSession.getNewsDao();
		// Because the callback is this fragment, every encompassment reply lands in
		// onObjectsDownload.
		mOnEncompassedSend = NewsFragment.this;
		// Encompassed is a Boolean that may be null; null counts as not encompassed. The black
		// icon marks an encompassed item.
		if (mNews.getEncompassed() != null && mNews.getEncompassed()) {
			mEmbraceImageButton.setImageResource(R.drawable.ogarnij_to_black);
		} else {
			mEmbraceImageButton.setImageResource(R.drawable.ogarnij_to);
		}
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		return rootView;
	}

	/**
	 * Metoda obsuguje wciśnięcie przycisków po stronie uzytkownika
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_news:
			getActivity().onBackPressed();
			break;
		case R.id.facebook_news:
			if (Utils.isNetworkAvailable(this.getActivity())) {
				Utils.shareOnWall(getActivity(), mFacebook,
						mNews.getTitle(), mNews.getContent(),"http://city-app.example/wp-content/uploads/2013/07/logo.png");
			} else {
				Utils.dialog(getActivity(),getResources().getString(
						R.string.no_internet_connection));
			}
			break;
		case R.id.note_news_image_button:
			Intent intent = new Intent(getActivity(), AddNoteActivity.class);
			intent.putExtra("id", mNews.getId());
			startActivity(intent);
			break;
		case R.id.embrace_news:
			if (Utils.isNetworkAvailable(this.getActivity())) {
			ApiConnect apiConnect = new ApiConnect();
			// The current flag picks the request: true sends a delete, false or null sends a put.
			// The flag itself is not changed here but only when the reply arrives.
			if (mNews.getEncompassed() != null && mNews.getEncompassed()) {
				apiConnect.deleteEncompassment(this.getActivity(),
						mNews.getId(), 2, mOnEncompassedSend);
			} else {
				apiConnect.putEncompassment(this.getActivity(),
						mNews.getId(), 2, mOnEncompassedSend);
			}
			}else{
				Utils.dialog(getActivity(),getResources().getString(
						R.string.no_internet_connection));
			}
			break;
		}
	}

	@Override
	public void onObjectsDownload(Boolean isOk) {
		// On success the flag flips: for example, true becomes false and the icon switches to
		// ogarnij_to. On failure the flag and icon stay as they were and an error dialog is shown.
		if (isOk) {

			if (mNews.getEncompassed() != null && mNews.getEncompassed()) {
				mEmbraceImageButton.setImageResource(R.drawable.ogarnij_to);
				mNews.setEncompassed(false);

			} else {
				mEmbraceImageButton
						.setImageResource(R.drawable.ogarnij_to_black);
				mNews.setEncompassed(true);

			}
			// Writes the flipped flag to the item's row in the local database.
			mNewsDao.update(mNews);
		} else {
			Utils.dialog(getActivity(), getResources().getString(
					R.string.error_sending_info));
		}
	}
}
