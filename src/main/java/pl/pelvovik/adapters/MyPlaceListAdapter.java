/*
 * Binds a list of Point records to rows that show a thumbnail, title, description, category label
 * and category icon, and wires two buttons on each row. getView picks the thumbnail source by a
 * fixed priority and passes it to the shared Universal Image Loader instance. It reuses row views
 * through a ViewHolder kept in the view tag. The camera button opens GalleryPointActivity for the
 * row's point, first filling the point's picture list from the PictureDao when the point has no
 * pictures of its own. The sketch button opens AddDescriptionActivity for a result, passing the
 * whole list and the row's position. Both buttons show a dialog instead when no network is
 * available.
 */
package pl.pelvovik.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.pelvovik.activity.AddDescriptionActivity;
import pl.pelvovik.activity.GalleryPointActivity;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureDao;
import pl.pelvovik.database.Point;
import pl.pelvovik.models.Uri;
import pl.pelvovik.utils.CategoryUtil;
import pl.pelvovik.utils.Utils;
import pl.pelvovik.view.R;

public class MyPlaceListAdapter extends ArrayAdapter<Point> {

	private Activity mActivity;
    private int mLayout;
    /**
     * This is the same list handed to the ArrayAdapter superclass, and getItem and the sketch
     * button read rows from it.
     */
    private List<Point> mPointList;
    private DaoSession mDaoSession;
    private CategoryUtil mCategoryUtil;
    /**
     * Holds category icons keyed by category id, built once for each adapter; a row whose id has
     * no entry gets a null drawable, which clears the icon.
     */
    private HashMap<Integer, Drawable> mCategoryImageHashMap;
    /**
     * The loader singleton and these display options are shared by every thumbnail load in this
     * adapter.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mImageOptions = Utils.getDisplayImageOptions();
     

    /**
     * The camera button queries daoSession's PictureDao, so the session must be usable whenever a
     * row can be clicked.
     */
    public MyPlaceListAdapter(Activity activity, int layout, List<Point> list, DaoSession daoSession) {
            super(activity, layout, list);
            mActivity = activity;
            mLayout = layout;
            mPointList = list;
            mDaoSession = daoSession;
            mCategoryUtil = CategoryUtil.getInstance(mActivity);
            mCategoryImageHashMap = Utils.getCategoryImage(activity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final Point point = getItem(position);
            ViewHolder viewHolder;
            // A null convertView means there is no recycled row, so a row is inflated and its
            // child views are looked up once; recycled rows then skip findViewById.
            if (rowView == null) {
            	LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                // With a null parent the attach flag has no effect, and the layout root's own
                // layout parameters are not applied.
                rowView = layoutInflater.inflate(mLayout, null,true);
                viewHolder = new ViewHolder();
                viewHolder.mCategoryImageView = (ImageView) rowView.findViewById(R.id.category);
				viewHolder.mImageNewsImageView = (ImageView) rowView.findViewById(R.id.news_image);
				viewHolder.mDescriptionTextView = (TextView) rowView.findViewById(R.id.description);
				viewHolder.mCategoryTextView = (TextView) rowView.findViewById(R.id.category_text);
				viewHolder.mTitleTextView = (TextView) rowView.findViewById(R.id.title);
				viewHolder.mCameraImageButton = (ImageButton) rowView.findViewById(R.id.camera);
				viewHolder.mSketchImageButton = (ImageButton) rowView.findViewById(R.id.sketch);
                rowView.setTag(viewHolder);
            }else{
            	viewHolder = (ViewHolder) rowView.getTag();
            }
            
            String uri;
            
            // Offline, every row shows the bundled default picture. Online, the first non-empty
            // source wins: the main picture, then the first picture record's URL, then the first
            // API picture, then the first plain picture, then the first URI model with a non-null
            // URI, and otherwise the default.
            if (Utils.isNetworkAvailable(mActivity)) {
            	if (point.getMainPicture() != null && !point.getMainPicture().isEmpty()) {
    				uri = point.getMainPicture(); 
    			} else if(point.getPicturesPoint() != null && point.getPicturesPoint().size() > 0) {
    				uri = point.getPicturesPoint().get(0).getUrl();
    			} else if(point.getPicturesApi() != null && point.getPicturesApi().size() > 0) {
    				uri = point.getPicturesApi().get(0);
    			} else if(point.getPictures() != null && point.getPictures().size() > 0) {
    				uri = point.getPictures().get(0);
    			} else if(point.getPicturesUri() != null && point.getPicturesUri().size() > 0
    					 && point.getPicturesUri().get(0).getUri() != null) {
    				uri = point.getPicturesUri().get(0).getUri();
    			} else {
    				uri = "drawable://" + R.drawable.default_picture;
    			}
    		} else {
    			uri = "drawable://" + R.drawable.default_picture;
    		}
            
    		if(uri.startsWith("/storage")) {
    			uri = "file://" + uri;
    		}
    		 
    		if (uri != "") {
    			mImageLoader.displayImage(uri, viewHolder.mImageNewsImageView, mImageOptions);
    		}
    		
    		viewHolder.mTitleTextView.setText(point.getName());
    		viewHolder.mDescriptionTextView.setText(point.getDescription());
    		// The category id doubles as an index into the category text list, whose entries are
    		// string resource ids, so an id past the end of that list throws.
    		viewHolder.mCategoryTextView.setText(mActivity.getString(mCategoryUtil.getCategoriesText().get(point.getCategoryId().intValue())));
    		viewHolder.mCategoryImageView.setImageDrawable(mCategoryImageHashMap.get(point.getCategoryId()));

    		// Listeners are set on every bind, not only on inflation, because a recycled row must
    		// capture this row's point and position.
    		viewHolder.mCameraImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Utils.isNetworkAvailable(mActivity)) {
    	    			Intent intent = new Intent(mActivity, GalleryPointActivity.class);
    	    			// This query runs before the branches, but its result is used only when
    	    			// the point carries no pictures of its own.
    	    			List<Picture> pictureList = mDaoSession.getPictureDao().queryBuilder().where(PictureDao.Properties.PointId.eq(point.getId())).list();
    	    			Log.v("asdasdasda", point.getName()+" "+point.getId()+"x"+mPointList.get(position).getId()+pictureList.size());
    	    			// Any picture source on the point itself sends the point straight to the
    	    			// gallery as a serializable extra under "point".
    	    			if(point.getPictures() != null && point.getPictures().size() > 0) {
    	    				intent.putExtra("point", point);
    	    				mActivity.startActivity(intent);
        	        	} else if(point.getPicturesPoint().size() > 0) {
        	        		intent.putExtra("point", point);
        	        		mActivity.startActivity(intent);
        	        	} else if(point.getPicturesApi().size() > 0) {
        	        		intent.putExtra("point", point);
        	        		mActivity.startActivity(intent);
    	    			} else {
    	    				// The stored picture rows for this point id are copied as URL strings
    	    				// into the point's picture list before the point is passed on, which
    	    				// changes the point object held by this adapter.
    	    				if (pictureList != null && pictureList.size() > 0) {
    	    		    		List<String> pictureUrls = new ArrayList<String>();
    	    		    		for (Picture p : pictureList) {
    	    		    			pictureUrls.add(p.getUrl());
    	    		    		}
    	    		    		
    	    		    		point.setPictures(pictureUrls);
    	        	        	intent.putExtra("point", point);
    	        	        	mActivity.startActivity(intent);
    	        	        	
    	        	        } else if(point.getMainPicture() != null && !point.getMainPicture().isEmpty()) {
    	        	        	intent.putExtra("point", point);
    	        	        	mActivity.startActivity(intent);
    	        	        } else if (point.getPicturesUri() != null && point.getPicturesUri().size() > 0) {
    	        	        	intent.putExtra("point", point);
    	        	        	mActivity.startActivity(intent);
    	        	        } else {
    	        	        	Utils.dialog(mActivity, mActivity.getResources().getString(R.string.no_pictures));
    	        	        }
    	    			}
            		} else {
            			Utils.dialog(mActivity, mActivity.getResources().getString(R.string.no_internet_connection));
            		}
				}
			});
    		viewHolder.mSketchImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The whole list and the clicked index are passed, not only the point. The
					// cast needs the list to be Serializable, such as an ArrayList, or it throws
					// ClassCastException. The result for request code 0 goes to the hosting
					// activity's onActivityResult.
					if (Utils.isNetworkAvailable(mActivity)) {
    	        		Intent intent = new Intent(mActivity, AddDescriptionActivity.class);
    	        		intent.putExtra("class", "MyPlaces_Activity");
						intent.putExtra("position", position);
						intent.putExtra("points", (Serializable) mPointList);  
						mActivity.startActivityForResult(intent, 0);
    	        	} else { 
    	    			Utils.dialog(mActivity, mActivity.getResources().getString(R.string.no_internet_connection));
    	    		}
				}
			});
    		
            return rowView;
    }

    
    /**
     * Indexes the list given at construction, so a position outside it throws
     * IndexOutOfBoundsException.
     */
    @Override
    public Point getItem(int position) { 
            return mPointList.get(position);
    }
    
    
    /**
     * Holds a row's child views, which are found once at inflation and stored as the row's tag.
     */
    class ViewHolder {
		public ImageView mCategoryImageView;
		public ImageView mImageNewsImageView;
		public TextView mTitleTextView;
		public TextView mDescriptionTextView;
		public TextView mCategoryTextView;
		public ImageButton mCameraImageButton;
		public ImageButton mSketchImageButton;
	}
}
