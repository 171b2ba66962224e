/*
 * Shows each category as a list row holding only its name. A row is inflated once, and its text
 * view is kept in a holder stored as the row's tag so that recycled rows can reuse it.
 */
package pl.pelvovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.pelvovik.models.CategoriesDetails;
import pl.pelvovik.view.R;

public class CategoryListAdapter extends ArrayAdapter<CategoriesDetails> {

	private Activity mActivity;
	private int mLayout;

	public void selectItem(int position) {
	}

	public CategoryListAdapter(Activity activity, int layout,
            List<CategoriesDetails> categories) {
		super(activity, layout, categories);
		mActivity = activity;
		mLayout = layout;
	}

	class ViewHolder {
		public TextView mCategoryTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		CategoriesDetails categoryDetails = getItem(position);

		if (rowView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			// Inflated with no parent, so the layout root's own layout parameters are not resolved
			// against the list.
			rowView = inflater.inflate(mLayout, null, true);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mCategoryTextView = (TextView) rowView.findViewById(R.id.category_list_row);
            rowView.setTag(viewHolder);
        }

		// Works for new and recycled rows alike, since every row inflated here gets its holder tag
		// before this read.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.mCategoryTextView.setText(categoryDetails.getName());

		return rowView;
	}

}
