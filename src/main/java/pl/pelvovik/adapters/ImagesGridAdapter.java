/*
 * Shows picture thumbnails in a grid, sizing each cell from the screen height and overlaying a
 * marker on the picture flagged as main. Thumbnails load through the shared image loader from
 * local file paths. If that call throws, the raw URI is tried instead and an error dialog is
 * shown. A bitmap memory cache with put-if-absent helpers is kept alongside.
 */
package pl.pelvovik.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jess.ui.TwoWayGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class ImagesGridAdapter extends ArrayAdapter<Uri> {

	public LruCache<String, Bitmap> mMemoryCache;

	private final int mLayout;
	private final Activity mActivity;
	private final ImageLoader mImageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions mOptions;
	private final RelativeLayout.LayoutParams mParams;
	private final RelativeLayout.LayoutParams mParamsMain;

	public ImagesGridAdapter(Activity activity, int layout, List<Uri> uriList,
			TwoWayGridView imageGridView) {
		super(activity, layout, uriList);
		mActivity = activity;
		mLayout = layout;

		// Both sizes are a sixth of the screen height, with the thumbnail two pixels smaller. At
		// 1920 pixels the thumbnail is 318 and the main marker is 320.
		int size = mActivity.getResources().getDisplayMetrics().heightPixels / 6 - 2;
		int sizeMain = mActivity.getResources().getDisplayMetrics().heightPixels / 6;
		mParams = new RelativeLayout.LayoutParams(size, size);
		mParamsMain = new RelativeLayout.LayoutParams(sizeMain, sizeMain);
		mOptions = Utils.getDisplayImageOptions();
	}

	public void selectItem(int position) {
	}

	class ViewHolder {
		public ImageView mImageView;
		public ImageView mMainImage;
		public RelativeLayout mRelativeLayout;
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		View rowView = convertView;

		Uri image = getItem(position);

		if (rowView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			rowView = inflater.inflate(mLayout, null, true);

			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) rowView.findViewById(R.id.image_row);
			// Sizes are set only when a cell is inflated, and recycled cells keep them because
			// these params never change.
			viewHolder.mImageView.setLayoutParams(mParams);
			viewHolder.mMainImage = (ImageView) rowView.findViewById(R.id.image_main_picture);
			viewHolder.mMainImage.setLayoutParams(mParamsMain);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		if (!mImageLoader.isInited()) {
			mImageLoader.init(ImageLoaderConfiguration.createDefault(mActivity));
		}

		try {
			mImageLoader.displayImage("file://" + image.getUri(), viewHolder.mImageView, mOptions);
		} catch (Exception e) {
			mImageLoader.displayImage(image.getUri(), viewHolder.mImageView, mOptions);
			Utils.dialog(mActivity, mActivity.getResources().getString(R.string.error_add_image));
		}
		
		// if is marked as a main
		if (image.getMainPicture() != null && image.getMainPicture()) {
			viewHolder.mMainImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mMainImage.setVisibility(View.GONE);
		}

		return rowView;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Acts as put-if-absent: an existing bitmap under the same key is kept, not replaced.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
