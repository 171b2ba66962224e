/*
 * Shows tags as checkboxes and stores the chosen state on the Tag objects themselves, so selection
 * survives row recycling and can be read back with getSelectedTag. The list given to the
 * constructor is both handed to ArrayAdapter and kept in mListTag, so clicks and the adapter's
 * items refer to the same Tag instances.
 */
package pl.pelvovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import pl.pelvovik.database.Tag;
import pl.pelvovik.view.R;

public class TagListAdapter extends ArrayAdapter<Tag> {

	private Activity mActivity;
	private int mLayout;
	private List<Tag> mListTag;

	public TagListAdapter(Activity activity, int resource, List<Tag> tagList) {
		super(activity, resource, tagList);

		this.mActivity = activity;
		this.mLayout = resource;
		this.mListTag = tagList;
	}

	public void selectItem(int i) {
    }

	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Tag tag = getItem(position);

		if (rowView == null) {
			LayoutInflater layoutInflater = mActivity.getLayoutInflater();
			rowView = layoutInflater.inflate(mLayout, null, true);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mCheckBox = (CheckBox) rowView
					.findViewById(R.id.row_check_box);

            rowView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        // The checked state is always set from the model, because a recycled checkbox would
        // otherwise keep the previous row's state.
        if (!tag.getSelected()) {
            viewHolder.mCheckBox.setChecked(false);
        } else {
            viewHolder.mCheckBox.setChecked(true);
        }

        // The listener is replaced on every bind, so it writes to the tag at this row's current
        // position rather than the position the view was first created for.
        viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    mListTag.get(position).setSelected(true);
                } else {
                    mListTag.get(position).setSelected(false);
                }
            }
        });

		viewHolder.mCheckBox.setText(tag.getName());

		return rowView;
	}

	/**
	 * Returns the list itself, including any selection changes made through the checkboxes.
	 */
	public List<Tag> getListTag() {
		return mListTag;
	}

    /**
     * Builds a new list of the tags whose selected flag is true, in list order; it is empty when
     * none are selected.
     */
    public List<Tag> getSelectedTag() {
        List<Tag> selectedTagList = new ArrayList<Tag>();

        for (Tag tag:mListTag) {
            if (tag.getSelected()) {
                selectedTagList.add(tag);
            }
        }

        return selectedTagList;
    }

	class ViewHolder {
		public CheckBox mCheckBox;
	}
}
