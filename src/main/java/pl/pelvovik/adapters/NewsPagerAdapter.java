/*
 * Supplies a fixed two-page pager for a single news item. Page 0 is a NewsFragment built with the
 * DAO session, and page 1 is a CommentFragment. Both get the item in their arguments under "news".
 */
package pl.pelvovik.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.fragment.CommentFragment;
import pl.pelvovik.fragment.NewsFragment;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    private News mNews;
    private DaoSession mDaoSession;

    public NewsPagerAdapter(FragmentManager fm, News news, DaoSession daoSession) {
        super(fm);
        mNews = news;
        mDaoSession = daoSession;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;

        // Any index other than 0 yields the comment page, since getCount limits the pager to
        // indexes 0 and 1.
        if (i == 0) {
        	NewsFragment newsFragment = new NewsFragment(mDaoSession);
            fragment = newsFragment;
            Bundle bundle = new Bundle();
            bundle.putSerializable("news", mNews);
            newsFragment.setArguments(bundle);
        } else {
        	CommentFragment commentFragment = new CommentFragment();
        	Bundle bundle = new Bundle();
            bundle.putSerializable("news", mNews);
            commentFragment.setArguments(bundle);
            fragment = commentFragment;
        }

        return  fragment;
    }
    
    /**
     * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged destroys and
     * recreates both fragments.
     */
    @Override
    public int getItemPosition(Object object) {
    	return POSITION_NONE;
    }
    
}
