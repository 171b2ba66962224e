// Stand-in for the jess TwoWayAdapterView (grid widget library).
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the jess TwoWayAdapterView (base of the two-way grid widget): a container whose
 * subclass shows the adapter's items and reports item clicks with this view as the parent.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends FrameLayout {

	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;

	public TwoWayAdapterView(Context context) {
		super(context);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Calls the item click listener, if any. Returns whether there was one.
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		// Unlike the jess class, which plays the click sound first, this only calls the listener.
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
