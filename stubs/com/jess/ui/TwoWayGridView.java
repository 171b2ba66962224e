// Stand-in for the jess TwoWayGridView (grid widget library).
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Stand-in for the jess TwoWayGridView (a grid widget): hands the work on to a child
 * android.widget.GridView that fills this view, with AUTO_FIT columns of the set column width.
 * A set row height is given to every item view through a wrapper around the adapter. Scrolls
 * vertically only.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	private final GridView mGridView;
	private int mRowHeight = -1;

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inner grid gets no attrs, so XML attributes such as column width, row height or
		// number of columns are ignored here, while the jess class reads them in this constructor.
		mGridView = new GridView(context);
		mGridView.setNumColumns(GridView.AUTO_FIT);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				performItemClick(view, position, id);
			}
		});
		addView(mGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mGridView.setAdapter(adapter == null ? null : new RowHeightAdapter(adapter));
	}

	public void setSelector(int resID) {
		mGridView.setSelector(resID);
	}

	public void setColumnWidth(int columnWidth) {
		mGridView.setColumnWidth(columnWidth);
	}

	/**
	 * Height in pixels of every row; -1 (the default) keeps the item views' own height.
	 */
	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		mGridView.invalidateViews();
	}

	public void setSelection(int position) {
		mGridView.setSelection(position);
	}

	// Passes everything on to the app's adapter and sets the row height on each item view.
	private class RowHeightAdapter extends BaseAdapter {

		private final ListAdapter mAdapter;

		RowHeightAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mAdapter.getView(position, convertView, parent);
			if (mRowHeight > 0) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (params instanceof AbsListView.LayoutParams) {
					params.height = mRowHeight;
				} else {
					params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRowHeight);
				}
				view.setLayoutParams(params);
			}
			return view;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
