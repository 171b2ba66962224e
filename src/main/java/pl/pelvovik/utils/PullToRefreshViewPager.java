/*
 * Wraps a ViewPager in the pull-to-refresh base class. The base asks isReadyForPullStart and
 * isReadyForPullEnd whether the pager is at an edge before a sideways drag turns into a pull.
 */
package pl.pelvovik.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A ViewPager that can be pulled sideways past its first or last page to refresh. The mode comes
 * from the layout (ptrMode); created from code it pulls from the end.
 */
public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	/**
	 * A FragmentStatePagerAdapter needs its pager to have an id. This one lies outside the ranges
	 * of resource ids and of View.generateViewId().
	 */
	private static final int VIEW_PAGER_ID = 0x0f000001;

	public PullToRefreshViewPager(Context context) {
		super(context, Mode.PULL_FROM_END);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.HORIZONTAL;
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		ViewPager viewPager = new ViewPager(context, attrs);
		viewPager.setId(VIEW_PAGER_ID);
		return viewPager;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// Only on the first page can the user pull from the start.
		return getRefreshableView().getCurrentItem() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		PagerAdapter adapter = getRefreshableView().getAdapter();
		// With 5 pages, the pull from the end works only on index 4. With no adapter, or an empty
		// one whose last index would be -1, it never does.
		return adapter != null && getRefreshableView().getCurrentItem() == adapter.getCount() - 1;
	}
}
