/*
 * Fills list rows for saved objects with a title, a short description, a distance, a picture, and
 * the object's category name and icon. Category names come from CategoryUtil as string resource
 * ids, and icons come from a map keyed by category id; both are fetched once in the constructor.
 * Each row keeps its views in a holder stored as its tag, so recycled rows skip the view lookups
 * while every field is still rewritten on each bind.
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
public class FavouriteListAdapter extends ArrayAdapter<AllObjects> {

    private Activity mActivity;
    private int mLayout;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mImageOptions;
    /**
     * Category icons keyed by category id. An id missing from the map yields null, which clears
     * the icon view.
     */
    private HashMap<Integer, Drawable> mCategoryImageHashMap;
    private CategoryUtil mCategoryUtil;

    public void selectItem(int position) {
    }

    public FavouriteListAdapter(Activity activity, int layout, List<AllObjects> objects) {
        super(activity, layout, objects);
        mActivity = activity;
        mLayout = layout;
        mImageOptions = Utils.getDisplayImageOptions();
        mCategoryUtil = CategoryUtil.getInstance(mActivity);
        mCategoryImageHashMap = Utils.getCategoryImage(activity);
    }

    class ViewHolder {
        public TextView mCategoryTextView;
        public TextView mDistanceTextView;
        public TextView mTitleTextView;
        public TextView mDescriptionTextView;
        public ImageView mImageNewsImageView;
        public ImageView mCategoryImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        AllObjects point = getItem(position);

        if (rowView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            rowView = inflater.inflate(mLayout, null, true);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mCategoryImageView = (ImageView) rowView.findViewById(R.id.category);
            viewHolder.mImageNewsImageView = (ImageView) rowView.findViewById(R.id.news_image);
            viewHolder.mDescriptionTextView = (TextView) rowView.findViewById(R.id.description);
            viewHolder.mCategoryTextView = (TextView) rowView.findViewById(R.id.category_text);
            viewHolder.mDistanceTextView = (TextView) rowView.findViewById(R.id.distance);
            viewHolder.mTitleTextView = (TextView) rowView.findViewById(R.id.title);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.mTitleTextView.setText(point.getTitle());
        holder.mDescriptionTextView.setText(point.getShortDescription());

        // A distance of exactly 0, not measured yet, leaves the distance text empty, as in a new
        // row.
        if (point.getDistance() != 0) {
            // With location enabled, the number is shown with the meters label, so 250 becomes
            // "250 " followed by that label. Without location, the procesing string is shown
            // instead.
            if (Utils.isGeoLocalizationEnabled(mActivity)) {
                holder.mDistanceTextView.setText(point.getDistance() + " " + mActivity.getResources().getString(R.string.meters));
            } else {
                holder.mDistanceTextView.setText(R.string.procesing);
            }
        } else {
            holder.mDistanceTextView.setText("");
        }

        // Any non-empty URI goes straight to the loader, and only an empty one uses the bundled
        // default picture.
        if (!"".equals(point.getImageUri())) {
            mImageLoader.displayImage(point.getImageUri(), holder.mImageNewsImageView, mImageOptions);
        } else {
            if (!mImageLoader.isInited()) {
                mImageLoader.init(ImageLoaderConfiguration.createDefault(mActivity));
            }
            mImageLoader.displayImage("drawable://" + R.drawable.default_picture, holder.mImageNewsImageView, mImageOptions);
        }

        // The lookup yields a string resource id, which getString turns into the displayed
        // category name.
        holder.mCategoryTextView.setText(mActivity.getString(mCategoryUtil.getCategoriesText().get(point.getCategoryId())));
        holder.mCategoryImageView.setImageDrawable((mCategoryImageHashMap.get(point.getCategoryId())));

        return rowView;
    }

}
