/*
 * Binds News items to rows with a title, content, distance, start date and hour, a category icon,
 * and a background colour that marks read items. Row views are reused through a ViewHolder kept in
 * the view tag. Category icons come from a map of category id to drawable resource, taken from
 * CategoryUtil at construction.
 */
package pl.pelvovik.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import pl.pelvovik.database.News;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

@SuppressLint("SimpleDateFormat")
public class NewsListAdapter extends ArrayAdapter<News>{
	
	private Activity mActivity;
    private int mLayout;
   /**
    * Maps a category id to a drawable resource id. SparseIntArray.get returns 0 for a missing id,
    * and 0 is not a valid drawable, so every news category needs an entry here.
    */
   private SparseIntArray icons;
    
    
    public void selectItem(int position) {
    }
	
    public NewsListAdapter(Activity activity, int layout, List<News> list) {
            super(activity, layout, list); 
            mActivity = activity;
            mLayout = layout;
            icons =  CategoryUtil.getInstance(mActivity).getIcons();
            
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            News news = getItem(position);
            ViewHolder viewHolder;
            // Child views are inflated and cached only when there is no recycled row to reuse.
            if (rowView == null) {
            	LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                rowView = layoutInflater.inflate(mLayout, null,true);
                viewHolder = new ViewHolder();
                viewHolder.mCategoryImageView = (ImageView) rowView.findViewById(R.id.category);
				viewHolder.mImageNewsImageView = (ImageView) rowView.findViewById(R.id.news_image);
				viewHolder.mDateTextView = (TextView) rowView.findViewById(R.id.date);
				viewHolder.mDescriptionTextView = (TextView) rowView.findViewById(R.id.description);
				viewHolder.mDistanceTextView = (TextView) rowView.findViewById(R.id.distance);
				viewHolder.mHourTextView = (TextView) rowView.findViewById(R.id.hour);
				viewHolder.mTitleTextView = (TextView) rowView.findViewById(R.id.title);
				viewHolder.mLinearLayout = (LinearLayout) rowView.findViewById(R.id.news_list_linearLayout);
                rowView.setTag(viewHolder);
            }else{
            	viewHolder = (ViewHolder) rowView.getTag();
            }
			
            viewHolder.mTitleTextView.setText(news.getTitle());
            viewHolder.mDescriptionTextView.setText(news.getContent());
            
        	// With location off, the distance field shows the processing text instead of a
        	// computed distance.
        	if (Utils.isGeoLocalizationEnabled(mActivity)) {
        		viewHolder.mDistanceTextView.setText(Utils.distance(news.getDistance(), mActivity));
			}else{
				viewHolder.mDistanceTextView.setText(R.string.procesing);
			}
        	// The start date string is parsed twice, once for each pattern: day.month.year for the
        	// date field, and 24-hour hours:minutes for the hour field.
        	viewHolder.mDateTextView.setText(new SimpleDateFormat("dd.MM.yyyy").format(Utils.getDateFromString(news.getStartDate())));
        	viewHolder.mHourTextView.setText(new SimpleDateFormat("HH:mm").format(Utils.getDateFromString(news.getStartDate())));
            // getDrawable(int) is deprecated, hence the suppression on this method; the category
            // id is narrowed to int to key the icon map.
            viewHolder.mCategoryImageView.setImageDrawable(mActivity.getResources().getDrawable(icons.get(news.getCategoryId().intValue())));
            
            // A null read flag counts as unread. The colour is set in both branches because a
            // recycled row would otherwise keep the previous item's background.
            if (news.getRead() != null && news.getRead()) {
            	viewHolder.mLinearLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.white_read));
    		} else {
    			viewHolder.mLinearLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.white_unread));
    		}
            
            
            return rowView;
    }

    
    class ViewHolder {
		public ImageView mCategoryImageView;
		public ImageView mImageNewsImageView;
		public TextView mTitleTextView;
		public TextView mDescriptionTextView;
		public TextView mDateTextView;
		public TextView mHourTextView;
		public TextView mDistanceTextView;
		public LinearLayout mLinearLayout;
	}
}
