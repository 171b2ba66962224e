/*
 * Builds the pages of a detail pager for either a point or a route: a sketch page, a map page, a
 * comments page and one gallery page per picture, plus two extra pages that repeat existing ones.
 * Exactly one of mPoint and mRoute is set by the constructor that was called. Each page's
 * arguments carry whichever of them is non-null, under "point" or "route".
 */
package pl.pelvovik.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureRoute;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.Route;
import pl.pelvovik.fragment.CommentFragment;
import pl.pelvovik.fragment.GalleryFragment;
import pl.pelvovik.fragment.MapFragment;
import pl.pelvovik.fragment.PointSketchFragment;

public class PointPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set only by the first constructor; when it is null, every page reads mRoute instead.
     */
    private Point mPoint;
    private Route mRoute;
    private int mPicturesCount = 0;
    private DaoSession mDaoSession;

    public PointPagerAdapter(FragmentManager fm, Point point, int picturesCount, DaoSession daoSession) {
        super(fm);
            mPoint = point;
        mPicturesCount = picturesCount;
        mDaoSession = daoSession;
    }
    public PointPagerAdapter(FragmentManager fm, Route route, int picturesCount, DaoSession daoSession) {
        super(fm);
            mRoute = route;
        mPicturesCount = picturesCount;
        mDaoSession = daoSession;
    }

    @Override
    public int getCount() {
        // Counts the picture pages, the three fixed pages at indexes 1 to 3, and one repeated page
        // at each end; for example, 2 pictures give 7 pages.
        return mPicturesCount + 3 + 2;
    }

    @Override
    public Fragment getItem(int i) {
    	// For any index from 0 to getCount()-1, the modulo leaves the index unchanged.
    	return getFragment(i % getCount());
    }
    
    /**
     * With 2 pictures the pages are: 0 gallery of the last picture, 1 sketch, 2 map, 3 comments, 4
     * and 5 gallery of pictures 0 and 1, and 6 sketch again. With no pictures there are 5 pages: 0
     * comments, 1 sketch, 2 map, 3 comments, 4 sketch. In both cases page 0 repeats the
     * second-to-last page, and the last page repeats page 1.
     */
    private Fragment getFragment(int i) {
        Fragment fragment;

        // This check comes first, so with no pictures index 4 becomes a sketch page rather than a
        // gallery page.
        if (i == 1 || i == mPicturesCount + 4) {
        	PointSketchFragment pointFragment = new PointSketchFragment(mDaoSession);
			fragment = pointFragment;
			Bundle bundle = new Bundle();
			
			if (mPoint != null) {
				bundle.putSerializable("point", mPoint);
				bundle.putBoolean("can_download", true);
	        } else {
	        	bundle.putSerializable("route", mRoute);
	        	bundle.putBoolean("can_download", true);
	        }
			bundle.putInt("fragment_position", i);
			pointFragment.setArguments(bundle);
		} else if (i == 3 || (i == 0 && mPicturesCount == 0)) {
			CommentFragment commentFragment = new CommentFragment();
        	Bundle bundle = new Bundle();
        	
        	if (mPoint != null) {
				bundle.putSerializable("point", mPoint);
	        } else {
	        	bundle.putSerializable("route", mRoute);
	        }
			commentFragment.setArguments(bundle);
        	bundle.putInt("fragment_position", i);
            fragment = commentFragment; 
		} else if (i == 2) {
			MapFragment mapFragment = new MapFragment();
        	fragment = mapFragment;
        	Bundle bundle = new Bundle();
        	if (mPoint != null) {
				bundle.putSerializable("point", mPoint);
	        } else {
	        	bundle.putSerializable("route", mRoute);
	        }
			mapFragment.setArguments(bundle);
			bundle.putInt("fragment_position", i);
		} else if (i >= 4 || (i == 0 && mPicturesCount != 0)) {
			GalleryFragment galleryFragment = new GalleryFragment();
            fragment = galleryFragment;
            Bundle bundle = new Bundle();
            // Gallery pages need at least mPicturesCount pictures: point pictures are URL strings,
            // route pictures are objects read through getUrl.
            if (mPoint != null) {
            	Picture tmpPicture = new Picture();
            	if (i == 0) {
            		tmpPicture.setUrl(mPoint.getPictures().get(mPoint.getPictures().size()-1));
				} else {
					tmpPicture.setUrl(mPoint.getPictures().get(i - 4));
				}
				bundle.putSerializable("uri", tmpPicture);
	        } else {
	        	Picture tmpPicture = new Picture();
	        	if (i == 0) {
	        		tmpPicture.setUrl(mRoute.getPictures().get(mRoute.getPictures().size()-1).getUrl());
				} else {
					tmpPicture.setUrl(mRoute.getPictures().get(i - 4).getUrl());
				}
	        	bundle.putSerializable("uri", tmpPicture);
	        }
            galleryFragment.setArguments(bundle);
		} else {
			// This is reached only for a negative index.
			fragment = null;
		}

        return  fragment;
    }
    
    @Override
    public int getItemPosition(Object object) {
    	return POSITION_NONE;
    }
    
    /**
     * Replaces the route without notifying the pager, so pages that are already built keep the
     * route their arguments were given.
     */
    public void setRoute(Route route) {
		this.mRoute = route;
	}
    
}
