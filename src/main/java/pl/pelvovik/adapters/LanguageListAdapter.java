/*
 * Lists languages by name, one text row each, and reuses recycled rows through a holder kept in
 * the row's tag.
 */
package pl.pelvovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.pelvovik.models.Languages;
import pl.pelvovik.view.R;

public class LanguageListAdapter extends ArrayAdapter<Languages> {

	private Activity mActivity;
	private int mLayout;

	public void selectItem(int position) {
	}

	public LanguageListAdapter(Activity activity, int layout,
			List<Languages> languages) {
		super(activity, layout, languages);
		mActivity = activity;
		mLayout = layout;
	}

	class ViewHolder {
		public TextView mLanguageTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Languages language = getItem(position);

		if (rowView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			rowView = inflater.inflate(mLayout, null, true);

			ViewHolder viewHolder = new ViewHolder();
			// The text view is looked up under category_list_row, so the layout passed in must
			// define that id.
			viewHolder.mLanguageTextView = (TextView) rowView.findViewById(R.id.category_list_row);
            rowView.setTag(viewHolder);
        }

		// Every row inflated above carries its holder, so this read works for new and recycled
		// rows alike.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.mLanguageTextView.setText(language.getName());

		return rowView;
	}

}
