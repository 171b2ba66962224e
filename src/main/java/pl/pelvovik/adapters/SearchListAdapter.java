/*
 * Binds AllObjects search results to list rows, filling in the title, a shortened description, the
 * distance, the category label and icon, and a picture loaded through Universal Image Loader. The
 * constructor builds the category lookups once. getView inflates a row only when no recycled view
 * is passed in, and caches its child views in a ViewHolder kept as the row's tag, so scrolling
 * repeats only the binding work. The image loader is a process-wide singleton that getView
 * initialises with default settings the first time it finds it uninitialised.
 */
package pl.pelvovik.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;

import pl.pelvovik.models.AllObjects;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

@SuppressLint("SimpleDateFormat")
public class SearchListAdapter extends ArrayAdapter<AllObjects> {

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * One set of display options is used for every row's picture, so both the real image and the
	 * fallback are shown the same way.
	 */
	private DisplayImageOptions mImageOptions = Utils.getDisplayImageOptions();
	private Activity mActivity;
	private int mLayout;
	private CategoryUtil mCategoryUtil;
	/**
	 * Category icons keyed by category id, looked up on every bind; an id missing from the map
	 * yields null, which clears the icon view.
	 */
	private HashMap<Integer, Drawable> mCategoryImageHashMap;

	public SearchListAdapter(Activity context, int resource,
			List<AllObjects> objects) {
		super(context, resource, objects);
		this.mActivity = context;
		this.mLayout = resource;
		// Both category lookups are built once per adapter, not once per row.
		this.mCategoryUtil = CategoryUtil.getInstance(this.mActivity);
		this.mCategoryImageHashMap = Utils.getCategoryImage(context);
	}

	public void selectItem(int i) {
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		AllObjects point = getItem(position);

		if (rowView == null) {

			LayoutInflater layoutInflater = mActivity.getLayoutInflater();
			rowView = layoutInflater.inflate(mLayout, null, true);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mCategoryImageView = (ImageView) rowView
					.findViewById(R.id.category);
			viewHolder.mImagePointImageView = (ImageView) rowView
					.findViewById(R.id.news_image);
			viewHolder.mDescriptionTextView = (TextView) rowView
					.findViewById(R.id.description);
			viewHolder.mCategoryTextView = (TextView) rowView
					.findViewById(R.id.category_text);
			viewHolder.mDistanceTextView = (TextView) rowView
					.findViewById(R.id.distance);
			viewHolder.mTitleTextView = (TextView) rowView
					.findViewById(R.id.title);

			// The holder rides on the view, so a recycled convertView skips all six findViewById
			// lookups.
			rowView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) rowView.getTag();

		viewHolder.mTitleTextView.setText(point.getTitle());

		// Only descriptions longer than 50 characters that do not already end with a period get
		// "..." appended. For example, a 60-character text ending in "d" is shown with 63
		// characters, while a 40-character text or a null is set unchanged.
		if (null != point.getShortDescription()
				&& (point.getShortDescription().length() > 50)
				&& !point.getShortDescription().endsWith(".")) {
			viewHolder.mDescriptionTextView.setText(point.getShortDescription() + "...");
		} else {
			viewHolder.mDescriptionTextView.setText(point.getShortDescription());
		}

		// Without geolocation the distance field shows a placeholder string instead of a computed
		// distance.
		if(Utils.isGeoLocalizationEnabled(mActivity)) {
			viewHolder.mDistanceTextView.setText(Utils.distance(point.getDistance(), mActivity));
		} else {
			viewHolder.mDistanceTextView.setText(R.string.procesing);
		}
		// The category map turns the category id into a string resource id, which getString
		// resolves to text.
		viewHolder.mCategoryTextView.setText(mActivity
				.getString(mCategoryUtil.getCategoriesText().get(
						point.getCategoryId())));

		viewHolder.mCategoryImageView.setImageDrawable(mCategoryImageHashMap
				.get(point.getCategoryId()));

		// Initialisation is lazy on the first bind; later rows skip it because isInited then stays
		// true.
		if (!mImageLoader.isInited()) {
			mImageLoader.init(ImageLoaderConfiguration
					.createDefault(mActivity));
		}

		// Both branches call displayImage, so a recycled row is always rebound rather than left
		// showing the previous item's picture.
		if (point.getImageUri() != null) {
			mImageLoader.displayImage(point.getImageUri(),viewHolder.mImagePointImageView, mImageOptions);
		} else {
			// fall back to a bundled drawable resource
			mImageLoader.displayImage("drawable://" + R.drawable.default_picture,
                viewHolder.mImagePointImageView, mImageOptions);
		}

		return rowView;
	}

	class ViewHolder {
		public TextView mTitleTextView;
		public TextView mDescriptionTextView;
		public TextView mDistanceTextView;
		public TextView mCategoryTextView;
		public ImageView mCategoryImageView;
		public ImageView mImagePointImageView;
	}

}
