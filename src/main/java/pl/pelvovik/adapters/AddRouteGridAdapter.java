/*
 * Binds route points to grid cells on the route editing screen. Each cell is numbered from 1 and
 * shows the point's main picture from a local file, or a white background if it has none. A point
 * without a location shows only an add-point button, which hands the whole list, the route name
 * and any deleted positions back as the activity's result and closes the screen. A located point
 * shows an edit bar whose buttons open the image or description screens for a result, or delete
 * the point in place. The hosting activity must be an AddRouteActivity, because the add-point
 * handler casts to it.
 */
package pl.pelvovik.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.activity.AddDescriptionActivity;
import pl.pelvovik.activity.AddImageActivity;
import pl.pelvovik.activity.AddRouteActivity;
import pl.pelvovik.database.Point;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class AddRouteGridAdapter extends ArrayAdapter<Point> {

	private Activity mActivity;
	private int mLayout;
	/**
	 * Shared by the image and description listeners, and each click replaces it with a fresh
	 * intent before starting that screen.
	 */
	private Intent mIntent;

	/**
	 * The same list object handed to ArrayAdapter, so removing from it and then calling
	 * notifyDataSetChanged redraws the grid without the removed point.
	 */
	public List<Point> mPointList;
	/**
	 * Positions of deleted points, each taken at the moment of deletion, when any earlier removals
	 * have already shifted later points down.
	 */
	public List<Integer> mDeletedPointList = new ArrayList<Integer>();
	public DisplayImageOptions mDisplayImageOptions;
	public ImageLoader mImageLoader = ImageLoader.getInstance();

	public void selectItem(int position) {
	}

	public AddRouteGridAdapter(Activity activity, int layout, List<Point> pointList) {
		super(activity, layout, pointList);
		mActivity = activity;
		mLayout = layout;
		mPointList = pointList;
		mDisplayImageOptions = Utils.getDisplayImageOptions();
	}
	
	class ViewHolder {
		public ImageView mImageView;
        public ImageView mPointImageView;
        public ImageButton mAddPointImageButton;
        public ImageButton mAddImageButton;
        public ImageButton mDeletePointImageButton;
        public ImageButton mAddDescriptionImageButton;
        public LinearLayout mEditionLinearLayout;
        public TextView mNumber;
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder viewHolder;
		View rowView = convertView;

        final Point point = getItem(position);

        // Only a new row is inflated and looked up; a recycled row reuses the holder stored in its
        // tag.
        if (rowView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			rowView = inflater.inflate(mLayout, null, true);

			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) rowView.findViewById(R.id.image_row);
			viewHolder.mPointImageView = (ImageView) rowView.findViewById(R.id.image_point_row);
            viewHolder.mAddPointImageButton = (ImageButton) rowView.findViewById(R.id.add_point_route);
            viewHolder.mAddImageButton = (ImageButton) rowView.findViewById(R.id.add_image_route);
            viewHolder.mDeletePointImageButton = (ImageButton) rowView.findViewById(R.id.delete_point_route);
            viewHolder.mAddDescriptionImageButton = (ImageButton) rowView.findViewById(R.id.add_description_route);
            viewHolder.mEditionLinearLayout = (LinearLayout) rowView.findViewById(R.id.edition_route);
            viewHolder.mNumber = (TextView) rowView.findViewById(R.id.number_grid_row);
			rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

		// The shown number is 1-based, so position 0 displays 1.
		viewHolder.mNumber.setText(String.valueOf(position + 1));

		// A null or empty path falls back to the white background, which also replaces a picture
		// left behind in a recycled cell.
		if (point.getMainPicture() != null && !point.getMainPicture().isEmpty()) {
			mImageLoader.displayImage("file://" + point.getMainPicture(), viewHolder.mPointImageView, mDisplayImageOptions);
		} else {
			viewHolder.mPointImageView.setImageResource(R.drawable.background_white);
		}
		
		if (point.getLocation() == null) {
            viewHolder.mAddPointImageButton.setVisibility(View.VISIBLE);

            viewHolder.mAddPointImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("points", (Serializable) mPointList);
                    returnIntent.putExtra("route_name", ((AddRouteActivity) mActivity).getRouteName());
                    // The deleted extra is left out when nothing was deleted, so the receiver
                    // finds it absent rather than empty.
                    if (mDeletedPointList.size() > 0) {
                        returnIntent.putExtra("deleted", (Serializable) mDeletedPointList);
                    }
                    mActivity.setResult(Activity.RESULT_OK, returnIntent);
                    mActivity.finish();
                }
            });
            viewHolder.mEditionLinearLayout.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.mEditionLinearLayout.setVisibility(View.VISIBLE);
            viewHolder.mAddPointImageButton.setVisibility(View.INVISIBLE);

            viewHolder.mAddImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIntent = new Intent(mActivity, AddImageActivity.class);
                    mIntent.putExtra("position", position);
                    mIntent.putExtra("point", mPointList.get(position));
                    // Request code 1 here and 2 for descriptions let the activity tell the two
                    // results apart, and the position travels in both intents.
                    mActivity.startActivityForResult(mIntent, 1);
                }
            });

            viewHolder.mDeletePointImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is recorded before removal. After remove, later points move
                    // down by one and are renumbered on the redraw.
                    mDeletedPointList.add(position);
                    mPointList.remove(position);
                    notifyDataSetChanged();
                }
            });

            viewHolder.mAddDescriptionImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIntent = new Intent(mActivity, AddDescriptionActivity.class);
                    mIntent.putExtra("position", position);
                    mIntent.putExtra("points", (Serializable) mPointList);
                    mActivity.startActivityForResult(mIntent, 2);
                }
            });
        }
    	
		return rowView;
	}

}
