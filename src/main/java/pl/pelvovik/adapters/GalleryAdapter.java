/*
 * Feeds a pager with one GalleryFragment per picture, passing each fragment its Picture as a
 * serializable argument under the key uri. The picture list can be swapped through the setter, and
 * the page count always follows the current list's size.
 */
package pl.pelvovik.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import pl.pelvovik.database.Picture;
import pl.pelvovik.fragment.GalleryFragment;

public class GalleryAdapter extends FragmentStatePagerAdapter {

	public List<Picture> getPictureList() {
		return mPictureList;
	}

	public void setPictureList(List<Picture> pictureList) {
		this.mPictureList = pictureList;
	}

	private List<Picture> mPictureList;
	
	public GalleryAdapter(FragmentManager fm, List<Picture> pictureList) {
        super(fm);
        mPictureList = pictureList;
    }

    @Override
    public Fragment getItem(int i) {
    	// A new fragment is built on every call, since the state pager itself keeps or restores
    	// the pages it holds.
    	GalleryFragment galleryFragment = new GalleryFragment();
    	Bundle bundle = new Bundle();
        bundle.putSerializable("uri", mPictureList.get(i));
        galleryFragment.setArguments(bundle);
    	return galleryFragment;
    }

    @Override
    public int getCount() {
        return mPictureList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a list set with setPictureList
        // shows up after a notify.
        return POSITION_NONE;
    }

}
