/*
 * Shows one RouteObjectFragment page per AllObjects entry, passing the entry under "point", and
 * lets callers replace the whole list.
 */
package pl.pelvovik.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import pl.pelvovik.fragment.RouteObjectFragment;
import pl.pelvovik.models.AllObjects;

public class RouteObjectsPagerAdapter extends FragmentStatePagerAdapter {
	
	private List<AllObjects> mPoints;

    public RouteObjectsPagerAdapter(FragmentManager fm, List<AllObjects> list, Activity activity) {
        super(fm);
        mPoints = list; 
    }

    @Override
    public int getCount() {
        // An empty list gives a pager with no pages.
        return mPoints.size();
    }

    @Override
    public Fragment getItem(int i) {
    	RouteObjectFragment fragment = new RouteObjectFragment();
    	Bundle bundle = new Bundle();   
    	bundle.putSerializable("point", mPoints.get(i));
    	fragment.setArguments(bundle);
		return fragment; 
    }
    
    /**
     * Because of POSITION_NONE, the notifyDataSetChanged call in setPoints makes the pager rebuild
     * every page from the new list.
     */
    @Override
    public int getItemPosition(Object object) {
    	return POSITION_NONE;
    }

	public List<AllObjects> getPoints() {
		return mPoints;
	}

	public void setPoints(List<AllObjects> points) {
		this.mPoints = points;
		notifyDataSetChanged();
	}
}
